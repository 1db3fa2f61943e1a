/*
 * Forwards each emitted timer visibility flag to the owner's widget view model as a visibility
 * change.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

internal class TimerVisibilityCollector(private val owner: SoloDesktopApplicationBase) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner.widgetViewModel.onTimerVisibilityChanged(value)
    }
}
