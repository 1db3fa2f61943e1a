/*
 * Adapts a widget-state flow to a Boolean flow by forwarding only each state's isToolbarVisible
 * flag downstream.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

private class ToolbarVisibilityMapper(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) {
        // Equal flags in a row are all passed on, not collapsed.
        downstream.emit(value.isToolbarVisible)
    }
}
