/*
 * Sends each widget state's isToolbarVisible flag downstream and keeps repeats, so two visible
 * states give two true values.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.fxviews.models.WidgetState

internal data class ToolbarVisibleMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) = downstream.emit(value.isToolbarVisible)
}
