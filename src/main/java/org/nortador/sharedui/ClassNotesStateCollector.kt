/*
 * Pushes each collected Boolean into the container's class notes state, always with empty text.
 */
package org.nortador.sharedui

import kotlinx.coroutines.flow.FlowCollector

private class ClassNotesStateCollector(
    private val app: SoloDesktopApplicationBase,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        app.soloContainer.setClassNotesState(value, "")
    }
}
