/*
 * Builds HardwareProviders as a Koin definition. It pulls the native button provider, USB
 * provider, accessibility-permissions use case and stage config from the given scope and passes
 * them to the constructor in that order. The parameters holder is never read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

class HardwareProvidersFactory : (Scope, ParametersHolder) -> HardwareProviders {

    override fun invoke(scope: Scope, parameters: ParametersHolder): HardwareProviders {

        val buttonProvider : NativeButtonProvider = scope.get()
        val readerProvider : USBProvider = scope.get()
        val permissionsUseCase : ObserveAccessibilityPermissionsUseCase = scope.get()
        val config : StageConfig = scope.get()

        return HardwareProviders(buttonProvider, readerProvider, permissionsUseCase, config)

    }

}
