/*
 * Draws a 28x28 profile button made of a ring, a centred initial and a caption that appears only
 * while the button has focus. Hovering requests focus, so mouse hover and keyboard focus go
 * through one focus listener that shows the caption and moves and recolours the ring and initial.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.text.TextAlignment
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.toColor

class ToolbarProfileButton : StackPane() {

    private val circle = Circle(7.0, Color.TRANSPARENT).also {
        it.stroke = "#FFFFFF".toColor()
        it.strokeWidth = 2.0
    }

    private val initialLabel = Label().also {
        it.styleClass.add("toolbar-option-profile-initial-label")
    }
    private val label = Label("Profile")
        .apply {
            // The text splits on single spaces, so "Profile" gives one piece and gets the
            // non-wrapping style.
            if (text.split(" ").size == 1)
                styleClass.add("toolbar-label")
            else
                styleClass.add("toolbar-label-wrap")
            isVisible = false
        }

    init {
        prefWidth = 28.0
        prefHeight = 28.0
        label.textAlignment = TextAlignment.CENTER
        initialLabel.textAlignment = TextAlignment.CENTER

        setAlignment(initialLabel, Pos.CENTER)
        setAlignment(circle, Pos.CENTER)
        setAlignment(label, Pos.BOTTOM_CENTER)
        setMargin(label, Insets(0.0, 0.0, 6.0, 0.0))

        // On gaining focus, the caption appears and the ring and initial rise 8 px and turn
        // yellow. Losing focus undoes all of this.
        focusedProperty().addListener { _, _, new ->
            label.isVisible = new
            initialLabel.translateY = if (new) -8.0 else 0.0
            circle.translateY = if (new) -8.0 else 0.0
            initialLabel.textFill = (if (new) "#EBE898" else "#FFFFFF").toColor()
            circle.stroke = (if (new) "#EBE898" else "#FFFFFF").toColor()
        }
        requestFocusOnHover()
        // The initial stays blank until setInitialText is called.
        initialLabel.text = ""
        // Children added later draw on top, so the caption sits above the ring and the initial.
        children.addAll(circle, initialLabel, label)
    }

    fun setInitialText(initial: String) {
        initialLabel.text = initial
    }


}
