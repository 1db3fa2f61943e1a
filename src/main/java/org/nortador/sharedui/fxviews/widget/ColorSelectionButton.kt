/*
 * Draws a filled circle in the given color on a canvas, with a ring border whose color shows
 * whether it is selected. The canvas is redrawn on creation and on each selection change.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color

class ColorSelectionButton(val color: Color, width: Double, height: Double) : Canvas(width, height) {

    private val borderColorUnselected = Color.DIMGRAY
    private val borderColorSelected = Color.WHITE

    private var selected = false

    init {
        draw()
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
        draw()
    }

    private fun draw() {
        val graphics = graphicsContext2D
        graphics.fill = color
        graphics.lineWidth = 4.0
        graphics.stroke = if (selected) borderColorSelected else borderColorUnselected
        graphics.fillOval(0.0, 0.0, width, height)
        // The 4-pixel stroke is centered on the path, so insetting the oval by 2 keeps the ring
        // inside the canvas. At width 40 the path runs from 2 to 38 and the ring covers 0 to 40.
        graphics.strokeOval(2.0, 2.0, width - 4, height - 4)
    }
}
