/*
 * Emits each widget state's toolbar-visibility flag to the downstream collector, one flag per
 * state, without filtering out repeated values.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

class ToolbarVisibilityCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) {
        downstream.emit(value.isToolbarVisible)
    }

}
