/*
 * Polls the remote's battery level through the USB provider on a 24-hour Hook schedule and
 * publishes both the last reading and a low-battery flag as read-only state flows. Each time the
 * dongle reports connected, internalInitialize waits a fixed delay and then calls interruptDelay,
 * as triggerRefresh does on demand. internalExecute skips the reading while no dongle is
 * connected.
 */
package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.UsbConstants
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.viewmodels.usecases.ObserveRcuBatteryLevelUseCase

class RCUBatteryLevelHook(
	private val usbProvider: Lazy<USBRemoteInfoProvider>,
	private val config: StageConfig,
	private val dongleState: DongleState,
) : Hook(24.toDuration(DurationUnit.HOURS).inWholeMilliseconds),
	ObserveRcuBatteryLevelUseCase {

	private val _batteryLevel = MutableStateFlow<Int?>(null)
	override val batteryLevel: StateFlow<Int?> = _batteryLevel.asStateFlow()

	private val _isLowLevel = MutableStateFlow(false)

	override val isLowLevel: StateFlow<Boolean> = _isLowLevel.asStateFlow()

	override suspend fun triggerRefresh() {
		interruptDelay()
	}

	override suspend fun internalInitialize() {
		// collect suspends for as long as the flow emits, so this runs once per connection event;
		// a false value does nothing.
		dongleState.isConnected
			.collect {
				if (it) {
					delay(UsbConstants.RCU_INITIAL_BATTERY_HOOK_DELAY)
					interruptDelay()
				}
			}
	}

	override suspend fun internalExecute() {
		// the battery status won't be checked if there is no dongle connected
		if (!dongleState.isConnected.value) return
		// A null reading leaves both the previous level and the low flag unchanged.
		usbProvider.value.getRemoteBatteryLevel()?.let { currentBatteryLevel ->
			_batteryLevel.update {
				currentBatteryLevel
			}
			_isLowLevel.update {
				// The comparison is strict, so with a threshold of 20 a reading of 20 is not low
				// and 19 is.
				currentBatteryLevel < config.applicationConfig.lowBatteryLevel
			}
		}
	}
}
