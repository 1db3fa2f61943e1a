package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerViewState

/**
 * Collects timer state changes and forwards them to the solo container.
 */
internal class TimerStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<TimerViewState?> {
    override suspend fun emit(value: TimerViewState?) {
        // Null states are skipped, so the container keeps the last non-null timer state.
        if (value != null) app.soloContainer.setTimerState(value)
    }
}
