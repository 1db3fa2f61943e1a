/*
 * Reads the remote control's battery level through the USB provider and exposes it as a plain
 * level plus a low-battery flag. Initialization watches the dongle connection and calls
 * interruptDelay on each connected emission. Each execution queries the provider and, when it gets
 * a non-null reading, updates both values.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

class RCUBatteryLevelHook(
    private val usbProvider: Lazy<USBRemoteInfoProvider>,
    private val config: StageConfig,
    private val dongleState: DongleState
) : Hook(period = 24.hours.inWholeMilliseconds), ObserveRcuBatteryLevelUseCase {

    /**
     * Starts at 100 and stays there until the first non-null reading arrives.
     */
    private var _batteryLevel: Int = 100
    override val batteryLevel: Int
        get() = _batteryLevel
    private val _isLowLevel = MutableStateFlow(false)
    val isLowLevel: StateFlow<Boolean> = _isLowLevel.asStateFlow()

    override suspend fun internalInitialize() {
        dongleState.isConnected().collect { connected ->
            if (connected) {
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        // A null reading leaves the previous level and flag unchanged. The lazy provider is first
        // resolved here, on the first execution.
        usbProvider.value.getRemoteBatteryLevel()?.let { currentBatteryLevel ->
            _batteryLevel = currentBatteryLevel
            // The comparison is strict: with a threshold of 20, a reading of 20 is not low but 19
            // is.
            _isLowLevel.update { currentBatteryLevel < config.applicationConfig.lowBatteryLevel }
        }
    }
}
