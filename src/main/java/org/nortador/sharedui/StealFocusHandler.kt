/*
 * Brings the window forward for a given focus-stealing reason. It logs the reason first. It then
 * either only activates the stage or also requests focus, in both cases through the owner's UI
 * helper.
 */
package org.nortador.sharedui

import javafx.stage.Stage
import org.nortador.sharedui.fxviews.utils.StealFocusReason
import org.nortador.sharedui.fxviews.utils.activate
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

internal class StealFocusHandler(
    private val stage: Stage,
    private val owner: SoloDesktopApplicationBase,
) {
    suspend operator fun invoke(reason: StealFocusReason) {
        // Logging comes before activation, so every call records its reason.
        logger.info(ActivationLogMessage(reason))

        // A visible timer only activates the window; other reasons also request focus
        if (reason == StealFocusReason.TimerVisible) {
            activate(stage, owner.uiHelper)
        } else {
            activateAndRequestFocus(stage, owner.uiHelper)
        }
    }
}
