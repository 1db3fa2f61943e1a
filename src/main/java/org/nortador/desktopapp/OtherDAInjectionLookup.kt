/*
 * Resolves an OtherDARunningService from Koin. It serves as the lazy initializer that
 * OtherDAInjection builds with its parameters.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.OtherDARunningService

class OtherDAInjectionLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder,
) : () -> Any {
    /**
     * Scope components resolve from their own scope, and plain components from the root scope. The
     * parameters function is passed on uncalled, so it is not invoked here.
     */
    override fun invoke(): Any =
        when (receiver) {
            is KoinScopeComponent ->
                receiver.scope.get<OtherDARunningService>(qualifier, parameters)

            else ->
                receiver.getKoin().scopeRegistry.rootScope.get<OtherDARunningService>(qualifier, parameters)
        }
}
