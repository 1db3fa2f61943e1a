/*
 * Exposes a nullable battery level as a StateFlow, a low-level flag and a suspending refresh
 * trigger.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.StateFlow

interface ObserveRcuBatteryLevelUseCase {
    val batteryLevel: StateFlow<Int?>
    val isLowLevel: StateFlow<Boolean>
    suspend fun triggerRefresh()
}
