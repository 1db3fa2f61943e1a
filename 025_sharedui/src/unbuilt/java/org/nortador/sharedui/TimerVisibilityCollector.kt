package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects timer visibility changes and forwards them to the timer view model.
 */
internal class TimerVisibilityCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Both true and false are forwarded, and the view model handles each value.
        app.timerViewModel.showTimerIfRunning(value)
    }
}
