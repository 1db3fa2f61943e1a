/*
 * On each new screen, resizes the stage to the container's calculated size and places it within
 * the screen's visual bounds. It then repositions any FTUE stage, reconfigures the views and emits
 * Unit downstream.
 */
package org.nortador.sharedui

import javafx.stage.Screen
import javafx.stage.Stage
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.fxviews.utils.setCoordinates

class ScreenChangeCollector(
    private val downstream: FlowCollector<Unit>,
    private val app: SoloDesktopApplicationBase,
    private val stage: Stage
) : FlowCollector<Screen> {
    override suspend fun emit(value: Screen) {
        app.resizeStage(stage, app.soloContainer.calculatedWidth, app.soloContainer.calculatedHeight)
        stage.setCoordinates(value.visualBounds)
        // ftueStage is nullable, so setFtuePosition runs only when that stage exists.
        app.ftueStage?.also(app::setFtuePosition)
        app.configureViewsForTheScreen()
        // A showing stage is hidden and shown again, while a hidden stage stays hidden.
        if (stage.isShowing) {
            stage.hide()
            stage.show()
        }
        downstream.emit(Unit)
    }
}
