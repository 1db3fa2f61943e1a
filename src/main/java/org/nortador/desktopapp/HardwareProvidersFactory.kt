/*
 * Builds HardwareProviders from four dependencies looked up in a Koin scope. The class has the
 * two-argument function shape a Koin definition uses, and it ignores the parameters it is given.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

class HardwareProvidersFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // The arguments must follow the HardwareProviders constructor order. Each one is found by
        // type alone, with no qualifier or parameters, so Koin throws if any of the four is not
        // registered.
        return HardwareProviders(
            scope.get<NativeButtonProvider>(null, null),
            scope.get<USBProvider>(null, null),
            scope.get<ObserveAccessibilityPermissionsUseCase>(null, null),
            scope.get<StageConfig >(null,null),
        )
    }
}
