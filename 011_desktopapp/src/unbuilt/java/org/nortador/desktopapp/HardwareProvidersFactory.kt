/*
 * Builds HardwareProviders from the native button provider, USB provider, accessibility-permission
 * observer and stage config, all resolved from the Koin scope. It then adds one value the caller
 * supplies.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

internal object HardwareProvidersFactory : (Scope, ParametersHolder) -> HardwareProviders {
    override fun invoke(koinScope: Scope, params: ParametersHolder): HardwareProviders {
        val nativeButtonProvider = koinScope.get<NativeButtonProvider>()
        val usbProvider = koinScope.get<USBProvider>()
        val observeAccessibilityPermissions = koinScope.get<ObserveAccessibilityPermissionsUseCase>()
        val stageConfig = koinScope.get<StageConfig>()
        // The data directory comes from the call's parameters, not the container, and is picked by
        // type. Its get fails unless the caller passes a String, for example
        // parametersOf(dataDir).
        return HardwareProviders(
            nativeButtonProvider = nativeButtonProvider,
            usbProvider = usbProvider,
            oapUC = observeAccessibilityPermissions,
            stageConfig = stageConfig,
            dataDirParam = params.get<String>()
        )
    }

}
