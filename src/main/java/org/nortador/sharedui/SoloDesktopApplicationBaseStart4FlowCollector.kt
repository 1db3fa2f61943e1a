/*
 * Relays out the stage for each screen emitted: it sets the size from the container, places the
 * stage within the screen's visual bounds, repositions the first-run stage and reconfigures the
 * views.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import javafx.stage.Stage

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.utils.setCoordinates

class SoloDesktopApplicationBaseStart4FlowCollector(
    private val downstream: FlowCollector<Unit>,
    private val base: SoloDesktopApplicationBase,
    private val stage: Stage,
) : FlowCollector<Screen> {
    public override suspend fun emit(value: Screen) {
        var calculatedWidth: Double
        var calculatedHeight: Double
        val it = value
        // The size comes from the container's calculated values, not from the screen, and only the
        // position depends on the screen.
        calculatedWidth = base.soloContainer.calculatedWidth
        calculatedHeight = base.soloContainer.calculatedHeight
        base.resizeStage(stage, calculatedWidth, calculatedHeight)
        stage.setCoordinates(it.visualBounds)
        // The first-run stage is moved only when one exists.
        base.ftueStage?.let { base.setFtuePosition(it) }
        base.configureViewsForTheScreen()
        // Hiding and showing again makes the stage pick up the new size and position
        if (stage.isShowing()) {
            stage.hide()
            stage.show()
        }
        // Downstream gets Unit only after every layout step has finished.
        downstream.emit(Unit)
    }
}
