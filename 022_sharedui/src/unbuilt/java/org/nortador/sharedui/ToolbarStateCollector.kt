/*
 * Pushes each collected toolbar view state to the application's solo container, so the toolbar
 * follows the flow's latest value.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.ToolbarViewState

private class ToolbarStateCollector(private val application: SoloDesktopApplicationBase) :
    FlowCollector<ToolbarViewState> {
    override suspend fun emit(state: ToolbarViewState) {
        application.soloContainer.setToolbarState(state)
    }
}
