/*
 * Forwards each running flag from a flow to the timer view model, unchanged.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

class TimerRunningCollector<T>(private val base: SoloDesktopApplicationBase) :
  FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    base.timerViewModel.showTimerIfRunning(value)
  }
}
