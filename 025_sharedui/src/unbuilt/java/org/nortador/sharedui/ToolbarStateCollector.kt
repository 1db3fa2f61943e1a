package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.viewmodels.ToolbarViewState

/**
 * Collects toolbar state changes and forwards them to the solo container.
 */
internal class ToolbarStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<ToolbarViewState> {
    override suspend fun emit(value: ToolbarViewState) {
        // Each state is forwarded as is, so the container receives every update, including
        // repeats.
        app.soloContainer.setToolbarState(value)
    }
}
