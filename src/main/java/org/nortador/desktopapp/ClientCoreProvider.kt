/*
 * Wraps a Koin scope lookup as a zero-argument function, so a caller can obtain a ClientCore
 * lazily instead of resolving it up front.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore

class ClientCoreProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ClientCore> {
    /**
     * Each call repeats the lookup, so whether the same instance comes back depends on how
     * ClientCore is registered.
     */
    override fun invoke(): ClientCore = scope.get(qualifier, parameters)
}
