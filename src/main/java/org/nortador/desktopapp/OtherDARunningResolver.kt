/*
 * Obtains OtherDARunningService from Koin on each invocation and returns it untyped for the caller
 * to cast.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.OtherDARunningService

public class OtherDARunningResolver(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> Any {
    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(): Any {
        // Scope components resolve within their own scope, so any scope-bound definitions still
        // apply.
        if (thisInject is KoinScopeComponent) {
            return thisInject.scope.get<OtherDARunningService>(
                clazz = OtherDARunningService::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }

        // Every other caller, such as OtherDARunningInjector, uses the root scope with the same
        // qualifier and parameters.
        return thisInject.getKoin().scopeRegistry.rootScope.get<OtherDARunningService>(
            clazz = OtherDARunningService::class,
            qualifier = qualifier,
            parameters = parameters
        )

    }
}
