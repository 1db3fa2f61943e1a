/*
 * Maps each emitted value to its toolbar visibility flag and passes that flag on to another
 * collector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

class ToolbarVisibilityCollector<T>(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<T?> {
  /**
   * Every value must be a non-null WidgetState, or the cast throws.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun emit(value: T?) =
    downstream.emit((value as WidgetState).isToolbarVisible)
}
