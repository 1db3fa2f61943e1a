/*
 * Collecting runs every screen state of the application base through ScreenStateMappingFlow, so
 * the UI is laid out again for each state.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.collect

class ScreenStateCollector(private val base: SoloDesktopApplicationBase) {
    suspend fun collectScreenStates() {
        ScreenStateMappingFlow(base.currentScreenState.currentScreenState, base).collect()
    }
}
