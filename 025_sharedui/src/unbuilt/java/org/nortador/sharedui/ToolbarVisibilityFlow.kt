package org.nortador.sharedui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.models.WidgetState

/**
 * Maps WidgetState changes to toolbar visibility.
 *
 * This Flow emits the isToolbarVisible property of every WidgetState received.
 */
internal class ToolbarVisibilityFlow(
    private val upstream: Flow<WidgetState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call subscribes to upstream again, and repeated equal values are passed on
        // rather than de-duplicated.
        upstream.collect(ToolbarVisibilityMapCollector(collector))
    }
}
