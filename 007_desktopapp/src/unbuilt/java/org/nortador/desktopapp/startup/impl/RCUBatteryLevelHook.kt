/*
 * On each run, reads the remote battery level over USB and publishes whether it is below the
 * configured lowBatteryLevel. batteryLevel for ObserveRcuBatteryLevelUseCase comes from a cached
 * field that starts at 100. The low flag is exposed as a read-only StateFlow. Initialization waits
 * 12 seconds after each connected report from DongleState, then calls interruptDelay.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.Lazy
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

internal class RCUBatteryLevelHook(
    private val usbProvider: Lazy<USBProvider>,
    private val config: StageConfig,
    private val dongleState: DongleState,
) : Hook(24.hours.inWholeMilliseconds), ObserveRcuBatteryLevelUseCase {

    private var _batteryLevel = 100
    private val _isLowLevel = MutableStateFlow(false)

    val isLowLevel: StateFlow<Boolean> = _isLowLevel.asStateFlow()

    override val batteryLevel: Int
        get() = _batteryLevel

    override suspend fun internalInitialize() {
        dongleState.isConnected().collect { isConnected ->
            if (isConnected) {
                delay(12.seconds)
                interruptDelay()
            }
        }

    }

    override suspend fun internalExecute() {
        val batteryValue = usbProvider.value.getRemoteBatteryLevel()
        // A null reading leaves both the cached level and the low flag at their previous values.
        batteryValue?.let { value ->
            _batteryLevel = value

            // Check if the battery level is low or not
            _isLowLevel.update {
                // With lowBatteryLevel 20, a reading of 19 sets the flag true, and a reading of 20
                // sets it false.
                value < config.applicationConfig.lowBatteryLevel
            }
        }
    }
}
