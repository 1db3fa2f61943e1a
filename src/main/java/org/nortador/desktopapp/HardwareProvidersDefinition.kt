/*
 * Koin definition for HardwareProviders whose four constructor arguments are each resolved from
 * the scope; every scope.get() takes its type from the matching constructor parameter.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.providers.HardwareProviders

internal class HardwareProvidersDefinition : (Scope, ParametersHolder) -> HardwareProviders {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HardwareProviders {
        return HardwareProviders(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )
    }
}
