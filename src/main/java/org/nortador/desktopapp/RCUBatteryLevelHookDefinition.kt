/*
 * Assembles an RCUBatteryLevelHook from a lazily resolved USBRemoteInfoProvider plus StageConfig
 * and DongleState, which are resolved eagerly as soon as this factory runs.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.state.DongleState

internal object RCUBatteryLevelHookDefinition : (Scope, ParametersHolder) -> RCUBatteryLevelHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RCUBatteryLevelHook {
        // The hook receives the Lazy itself so the USB provider is resolved on first use
        val usbProvider = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { scope.get<USBRemoteInfoProvider>() }
        val stageConfig = scope.get<StageConfig>()
        val dongleState = scope.get<DongleState>()
        return RCUBatteryLevelHook(usbProvider, stageConfig, dongleState)
    }
}
