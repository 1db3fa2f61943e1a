/*
 * Passes each emitted running flag to the owner's timer view model, which decides whether to show
 * the timer.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class TimerRunningCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner.timerViewModel.showTimerIfRunning(value)
    }
}
