/*
 * Builds HardwareProviders for Koin from four dependencies resolved in the scope plus one String
 * passed in by the caller.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase

/**
 * Resolution throws if any of the four types is unbound in the scope or if the caller supplies no
 * String parameter.
 */
val HardwareProvidersFactory: (Scope, ParametersHolder) -> HardwareProviders = { scope, parametersHolder ->
    HardwareProviders(
        scope.get<NativeButtonProvider>(),
        scope.get<USBProvider>(),
        scope.get<ObserveAccessibilityPermissionsUseCase>(),
        scope.get<StageConfig>(),
        parametersHolder.get<String>()
    )
}
