/*
 * Hands each widget state emitted by a flow to the shared container, with one changeWidgetState
 * call per emission.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

class WidgetStateCollector<T>(private val base: SoloDesktopApplicationBase) :
  FlowCollector<WidgetState> {
  override suspend fun emit(value: WidgetState) {
    base.soloContainer.changeWidgetState(value)
  }
}
