package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerVisibilityState

class TimerViewModelSpecialMapCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    // The timer counts as visible if either the timer itself or its toolbar entry shows it.
    override suspend fun emit(value: T) {
        // A null state fails this cast and throws, ending the whole collection.
        val it = value as TimerVisibilityState
        downstream.emit(it.isTimerVisible || it.isTimerVisibleFromToolbar)
    }
}
