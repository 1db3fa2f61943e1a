/*
 * Draws a 28 by 28 toolbar button: a white outlined circle with an initial letter centred in it,
 * and a caption that stays hidden until the pane gains focus. When it gains focus, a focus
 * listener shows the caption, lifts the circle and the initial 8 pixels, and turns both yellow.
 * Losing focus undoes all of this. The pane is also passed to requestFocusOnHover. The initial is
 * empty until setInitialText fills it.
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
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.res.toColor

private const val CIRCLE_RADIUS = 7.0
class ToolbarProfileButton: StackPane() {

    private val initialLabel: Label = Label().apply {
        styleClass.add("toolbar-option-profile-initial-label")
    }
    private val circle = Circle(CIRCLE_RADIUS, Color.TRANSPARENT).apply {
        stroke = "#FFFFFF".toColor()
        strokeWidth = 2.0
    }
    private val label: Label = Label(Strings.TOOLBAR_PROFILE_MENU_OPTION).apply {

        // The caption is split on single spaces. A one-word caption gets the plain label style,
        // and anything with a space gets the wrapping style, so "Profile" gives one part while "My
        // profile" gives two.
        if (text.split(" ").size == 1)
            styleClass.add("toolbar-label")
        else
            styleClass.add("toolbar-label-wrap")

        // Only the focus listener below makes the caption visible.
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

        // Lifting the circle and the initial by 8 pixels frees room for the caption, which sits at
        // the bottom with a 6-pixel margin. Each value is reset on blur, so the listener alone
        // keeps the two states consistent.
        focusedProperty().addListener{ _, _, newValue ->
            label.isVisible = newValue
            initialLabel.translateY = if(newValue) -8.0 else 0.0
            circle.translateY = if(newValue) -8.0 else 0.0
            initialLabel.textFill = if(newValue) "#EBE898".toColor() else "#FFFFFF".toColor()
            circle.stroke = if(newValue) "#EBE898".toColor() else "#FFFFFF".toColor()
        }

        requestFocusOnHover(this)

        // Children are stacked in this order, so the circle lies beneath the initial.
        initialLabel.text = ""
        children.addAll(circle, initialLabel, label)
    }

    fun setInitialText(initial: String) {
        initialLabel.text = initial
    }
}
