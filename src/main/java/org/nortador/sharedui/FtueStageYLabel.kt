/*
 * Reads the stage's y position on each call, so the label shows its current value.
 */
package org.nortador.sharedui

import javafx.stage.Stage

private data class FtueStageYLabel(private val stg: Stage) : () -> String? {
    override fun invoke(): String? = "stg.y: ${stg.y}"
}
