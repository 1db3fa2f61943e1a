/*
 * Works like ClientCoreProviderA: each invocation resolves a ClientCore from the captured Koin
 * scope using the stored qualifier and optional parameter factory.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreProviderB(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ClientCore {
    override operator fun invoke(): ClientCore {
        return scope.get(qualifier, parameters)
    }
}
