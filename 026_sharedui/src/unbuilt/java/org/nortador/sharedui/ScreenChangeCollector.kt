/*
 * Reacts to each screen emitted upstream by fitting the stage to the container's calculated size
 * and that screen's visual bounds, then signals downstream with Unit.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import javafx.stage.Stage
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.utils.setCoordinates

private class ScreenChangeCollector(
    private val app: SoloDesktopApplicationBase,
    private val stage: Stage,
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Screen> {
    // Resizes and repositions the stage for the new screen, then emits Unit downstream.
    override suspend fun emit(screen: Screen) {
        val width = app.soloContainer.calculatedWidth
        app.resizeStage(stage, width, app.soloContainer.calculatedHeight)
        stage.setCoordinates(screen.visualBounds)
        // Skipped entirely when there is no ftue stage.
        app.ftueStage?.apply { app.setFtuePosition(this) }
        app.configureViewsForTheScreen()
        // The hide and show cycle runs only for a stage already on screen, so a screen change
        // never makes a hidden stage visible.
        if (stage.isShowing) {
            stage.hide()
            stage.show()
        }
        downstream.emit(Unit)
    }
}
