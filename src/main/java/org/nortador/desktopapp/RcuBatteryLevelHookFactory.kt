/*
 * Builds an RCUBatteryLevelHook from the scoped StageConfig and DongleState plus a USB provider
 * wrapped in a lazy value. The parameters passed to the factory are not forwarded to the USB
 * lookup.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.state.DongleState

internal object RcuBatteryLevelHookFactory : (Scope, ParametersHolder) -> RCUBatteryLevelHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RCUBatteryLevelHook {
        // The USB provider is resolved from the scope on first access.
        val usbProvider = lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            USBRemoteInfoProviderGet(scope, qualifier = null, parameters = null),
        )
        // StageConfig and DongleState are resolved eagerly when the factory runs. The USB
        // initializer runs only on the first read, and SYNCHRONIZED makes concurrent first reads
        // share that single run.
        return RCUBatteryLevelHook(
            usbProvider = usbProvider,
            config = scope.get<StageConfig>(),
            dongleState = scope.get<DongleState>(),
        )
    }
}
