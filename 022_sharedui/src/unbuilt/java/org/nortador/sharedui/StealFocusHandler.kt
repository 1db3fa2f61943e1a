/*
 * Handles requests to pull focus to one stage: it logs each request's reason, then either only
 * activates the window or activates it and also requests focus.
 */
package org.nortador.sharedui

import javafx.stage.Stage
import org.nortador.sharedui.fxviews.utils.StealFocusReason
import org.nortador.sharedui.fxviews.utils.activate
import org.nortador.sharedui.fxviews.utils.activateAndRequestFocus

class StealFocusHandler(
  private val stage: Stage,
  private val base: SoloDesktopApplicationBase
) : suspend (StealFocusReason) -> Unit {
  override suspend fun invoke(reason: StealFocusReason) {
    logger.info(StealFocusLogMessage(reason))
    // Only TimerVisible skips the focus request; every other reason also requests focus.
    if (reason == StealFocusReason.TimerVisible) {
      activate(stage, base.uiHelper)
    } else activateAndRequestFocus(stage, base.uiHelper)
  }
}
