/*
 * Binds one stage, so that each width and height pair resizes it through the application base.
 */
package org.nortador.sharedui

import javafx.stage.Stage

class ResizeStageAction(
  private val base: SoloDesktopApplicationBase,
  private val stage: Stage
) : (Double, Double) -> Unit {
  override fun invoke(w: Double, h: Double) =
    base.resizeStage(this.stage, w, h)
}
