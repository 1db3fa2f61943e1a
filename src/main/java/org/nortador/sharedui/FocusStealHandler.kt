package org.nortador.sharedui

import javafx.stage.Stage
import org.nortador.sharedui.fxviews.utils.StealFocusReason
import org.nortador.sharedui.fxviews.utils.activate
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

/**
 * Collects focus steal requests and activates the app window accordingly.
 */
internal class FocusStealHandler(
    private val stage: Stage,
    private val app: SoloDesktopApplicationBase,
) {
    suspend fun handle(value: StealFocusReason) {
        // The reason is logged before activation so each focus steal can be traced.
        logger.info { "Activating window and stealing focus because: $value" }
        if (value == StealFocusReason.TimerVisible) {
            // The timer only activates the window without requesting focus.
            activate(stage, app.uiHelper)
        } else {
            // Every reason other than TimerVisible both activates the window and requests focus.
            activateAndRequestFocus(stage, app.uiHelper)
        }
    }
}
