/*
 * Adapts a width-and-height callback to the owner's resizeStage call, always targeting the stage
 * captured at construction.
 */
package org.nortador.sharedui

import javafx.stage.Stage

internal class StageResizeHandler(
    private val owner: SoloDesktopApplicationBase,
    private val stage: Stage,
) : (Double, Double) -> Unit {
    override fun invoke(w: Double, h: Double) {
        owner.resizeStage(stage, w, h)
    }
}
