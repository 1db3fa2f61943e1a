/*
 * Maps each WidgetState to its toolbar flag for ToolbarVisibilityFlow; every upstream value yields
 * one downstream emission, including repeated values.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

/**
 * Collector that extracts isToolbarVisible from WidgetState.
 */
internal class ToolbarVisibilityMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<WidgetState> {
    override suspend fun emit(value: WidgetState) {
        downstream.emit(value.isToolbarVisible)
    }
}
