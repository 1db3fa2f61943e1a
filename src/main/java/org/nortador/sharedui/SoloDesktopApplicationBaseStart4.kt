/*
 * Links the current screen state of the shared base to the stage relayout flow.
 */
package org.nortador.sharedui

import javafx.stage.Stage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map

// Re-lays out the stage every time the current screen changes
class SoloDesktopApplicationBaseStart4 internal constructor(
    private val base: SoloDesktopApplicationBase,
    private val stage: Stage,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Collecting suspends until the screen state flow ends, and the stage is laid out once for
        // each screen it emits.
        SoloDesktopApplicationBaseStart4Flow(base.currentScreenState.currentScreenState.map { it.screen }, base, stage).collect()
    }
}
