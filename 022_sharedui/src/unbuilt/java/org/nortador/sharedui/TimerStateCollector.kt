/*
 * Pushes each timer view state emitted by a flow into the shared container.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.TimerViewState

class TimerStateCollector<T>(private val base: SoloDesktopApplicationBase) :
  FlowCollector<TimerViewState?> {
  override suspend fun emit(value: TimerViewState?) {
    // Null emissions are dropped, so the container keeps its last state.
    if (value != null) base.soloContainer.setTimerState(value)
  }
}
