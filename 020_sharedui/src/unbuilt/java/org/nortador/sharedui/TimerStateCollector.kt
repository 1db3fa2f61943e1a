/*
 * Applies emitted timer view states to the owner's solo container.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerViewState

internal class TimerStateCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<TimerViewState?> {
    override suspend fun emit(value: TimerViewState?) {
        // A null emission is skipped, so the container keeps the last timer state it received.
        if (value != null) {
            owner.soloContainer.setTimerState(value)
        }
    }
}
