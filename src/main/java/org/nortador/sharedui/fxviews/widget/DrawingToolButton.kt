/*
 * Shows a drawing-tool icon centered in a stack pane and marks selection with a gray background.
 * Selection state is kept locally and applied again each time it is set.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import org.nortador.sharedui.annotations.DrawingTool

class DrawingToolButton(val drawingTool: DrawingTool, icon: Image) : StackPane() {

    /**
     * Fitting to the image's own height and width shows the icon at its loaded size.
     */
    private val iconView = ImageView(icon).also {
        it.fitHeight = icon.height
        it.fitWidth = icon.width
        it.isPreserveRatio = true
        it.isCache = true
    }

    private var selected = false

    init {
        setAlignment(iconView, Pos.CENTER)
        children.add(iconView)
        draw()
    }

    fun setSelected(selected: Boolean) {
        this.selected = selected
        draw()
    }

    private fun draw() {
        // Unselected uses an empty background, so whatever lies behind the pane shows through.
        background =
            if (selected) Background.fill(Color.GRAY)
            else Background.EMPTY
    }
}
