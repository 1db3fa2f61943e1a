package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

/**
 * Both values are StateFlows, so a current value is always readable.
 */
interface ObserveRcuBatteryLevelUseCase {

    /** Returns the last known state of the battery level. */
    val batteryLevel: StateFlow<Float>

    /** Returns `true` when the RCU battery level is low. */
    val isLowLevel: StateFlow<Boolean>
}
