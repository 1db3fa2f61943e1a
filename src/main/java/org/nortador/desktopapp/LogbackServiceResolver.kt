/*
 * Looks up a LogbackService in Koin each time it is invoked, so it works wherever a function
 * returning the service is expected.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.log.LogbackService

class LogbackServiceResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> LogbackService {
    override fun invoke(): LogbackService {
        val component = component
        val qualifier = qualifier
        val parameters = parameters

        // A scope component resolves within its own scope. Otherwise the lookup goes to the root
        // scope, with the same qualifier and parameters.
        if (component is KoinScopeComponent) {
            return component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            return component.getKoin().scopeRegistry.rootScope
                .get(qualifier = qualifier, parameters = parameters)
        }
    }
}
