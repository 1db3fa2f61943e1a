/*
 * Reads the remote's battery level over USB each time the dongle reports it is connected, with
 * Hook given a 24-hour schedule. The reading is exposed through batteryLevel for
 * ObserveRcuBatteryLevelUseCase and through isLowLevel as a StateFlow compared against the
 * configured threshold.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

class RCUBatteryLevelHook(
    private val usbProvider: Lazy<USBProvider>,
    private val config: StageConfig,
    private val dongleState: DongleState
) : Hook(
    scheduleInMs = 24.toDuration(DurationUnit.HOURS).inWholeMilliseconds
), ObserveRcuBatteryLevelUseCase {

    /**
     * Stays at 100 until the first non-null reading, and a null reading keeps the previous value.
     */
    private var _batteryLevel: Int = 100
    private val _isLowLevel = MutableStateFlow(false)

    override val batteryLevel get() = _batteryLevel
    val isLowLevel: StateFlow<Boolean> = _isLowLevel.asStateFlow()

    override suspend fun internalInitialize() {
        dongleState.isConnected.collect { isConnected ->
            if (!isConnected) return@collect
            execute()
        }
    }

    override suspend fun internalExecute() {
        // Lazy delays creating the USB provider until the first execution.
        usbProvider.value.getRemoteBatteryLevel()?.let { currentBatteryLevel ->
            _batteryLevel = currentBatteryLevel
            // The check is strictly below the threshold: with a threshold of 20, a reading of 20
            // is not low but 19 is.
            _isLowLevel.update { currentBatteryLevel < config.applicationConfig.lowBatteryLevel }
        }
    }
}
