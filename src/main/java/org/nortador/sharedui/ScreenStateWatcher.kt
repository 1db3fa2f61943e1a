package org.nortador.sharedui

import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class ScreenStateWatcher(
    private val app: SoloDesktopApplicationBase,
    private val stage: Stage
) {
    /**
     * Suspends for as long as the screen state flow keeps emitting.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Each screen change re-lays out the stage; the resulting Unit values are just drained.
        flow<Unit> {
            // Each screen runs through ScreenChangeCollector before the next is taken.
            app.currentScreenState.currentScreenState.map { it.screen }
                .collect(ScreenChangeCollector(this, app, stage))
        }.collect()
    }
}
