/*
 * Supplies a ClientCore when invoked by asking the stored Koin scope for it with the saved
 * qualifier and parameter factory, so the lookup happens on each call.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreProviderA(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ClientCore {
    override operator fun invoke(): ClientCore {
        return scope.get(qualifier, parameters)
    }
}
