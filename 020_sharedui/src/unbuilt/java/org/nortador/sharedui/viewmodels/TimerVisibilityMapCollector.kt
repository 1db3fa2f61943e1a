/*
 * Maps each timer visibility state to one boolean, emitted to the wrapped collector.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerVisibilityState

class TimerVisibilityMapCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<TimerVisibilityState> {
    override suspend fun emit(value: TimerVisibilityState) {
        // False only when both flags are false.
        downstream.emit(value.isTimerVisible || value.isTimerVisibleFromToolbar)
    }
}
