/*
 * Looks up a HardwareProviders instance in Koin each time it is invoked and returns it untyped, so
 * callers must cast the result. The qualifier and parameter factory are passed through unchanged.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.providers.HardwareProviders

public class HardwareProvidersResolver(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> Any {
    @Suppress("RemoveExplicitTypeArguments")
    override fun invoke(): Any {
        // Scoped callers resolve from their own scope; any other component uses the root scope of
        // its Koin instance.
        if (thisInject is KoinScopeComponent) {
            return thisInject.scope.get<HardwareProviders>(
                clazz = HardwareProviders::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }

        return thisInject.getKoin().scopeRegistry.rootScope.get<HardwareProviders>(
            clazz = HardwareProviders::class,
            qualifier = qualifier,
            parameters = parameters
        )

    }
}
