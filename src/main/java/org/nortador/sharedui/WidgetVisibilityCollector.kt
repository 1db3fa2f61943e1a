/*
 * Forwards each timer visibility flag from a flow to the widget view model.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

class WidgetVisibilityCollector<T>(private val base: SoloDesktopApplicationBase) :
  FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    base.widgetViewModel.onTimerVisibilityChanged(value)
  }
}
