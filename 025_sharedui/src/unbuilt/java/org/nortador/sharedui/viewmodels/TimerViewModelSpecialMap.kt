/*
 * Maps each timer visibility state to a boolean that is true when the timer shows directly or
 * through its toolbar entry.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerVisibilityState

class TimerViewModelSpecialMap(private val source: Flow<TimerVisibilityState?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a fresh collection of the source.
        source.collect(
            TimerViewModelSpecialMapCollector(
                collector
            )
        )
    }
}
