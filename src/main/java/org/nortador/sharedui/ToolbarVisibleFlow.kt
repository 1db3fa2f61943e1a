/*
 * Maps a widget state flow to a flow of toolbar visibility flags by wrapping each collector in a
 * mapping collector.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.fxviews.models.WidgetState

internal data class ToolbarVisibleFlow(private val upstream : Flow<WidgetState>) : Flow<Boolean> {
    /**
     * Each collect call collects upstream again through a new ToolbarVisibleMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(ToolbarVisibleMapCollector(collector))
}
