/*
 * Hands each collected toolbar view state straight to the container's setToolbarState, unchanged
 * and unfiltered.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.ToolbarViewState

internal class ToolbarStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<ToolbarViewState> {
    override suspend fun emit(value: ToolbarViewState) {
        app.soloContainer.setToolbarState(value)
    }
}
