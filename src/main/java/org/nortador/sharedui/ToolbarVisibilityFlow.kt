package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

// Maps each widget state to whether its toolbar is visible
class ToolbarVisibilityFlow(private val upstream: Flow<WidgetState>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection wrapped in a fresh adapter.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ToolbarVisibilityCollector(collector))
    }

}
