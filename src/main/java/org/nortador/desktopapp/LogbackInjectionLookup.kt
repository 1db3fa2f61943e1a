/*
 * Resolves a LogbackService from Koin. It serves as the lazy initializer that LogbackInjection
 * builds with its parameters.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogbackService

class LogbackInjectionLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder,
) : () -> Any {
    /**
     * A scope component gets the service from its own scope, and any other component uses the Koin
     * root scope. A null qualifier selects the unqualified definition.
     */
    override fun invoke(): Any =
        when (receiver) {
            is KoinScopeComponent ->
                receiver.scope.get<LogbackService>(qualifier, parameters)

            else ->
                receiver.getKoin().scopeRegistry.rootScope.get<LogbackService>(qualifier, parameters)
        }
}
