/*
 * A focusable JavaFX toolbar control that stacks a 40x40 icon area and a caption, which is hidden
 * until the control gains focus. Focus and press listeners repaint a round highlight behind the
 * icon, with press taking priority. A coroutine on the JavaFX dispatcher collects a focus flow for
 * this button and shows or hides the caption to match. The caption's bottom margin depends on its
 * line count, so it is recomputed whenever the text changes.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.text.TextAlignment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.utils.getFocusFlow

class ToolbarButton(
    icon: Image,
    text: String,
) : StackPane() {
    private val iconView = ImageView(icon).apply {
        fitHeight = icon.height
        fitWidth = icon.width
        isPreserveRatio = true

        isCache = true
    }
    private val imageStack = StackPane().apply {
        prefHeight = 40.0
        maxHeight = 40.0

        prefWidth = 40.0
        maxWidth = 40.0

        setAlignment(iconView, Pos.CENTER)
        children.add(iconView)
    }
    private val label = Label(text).apply {
        // Text with no spaces gets the non-wrapping style, and "Open file" gets the wrapping one;
        // the class is chosen only here, so setText never changes it.
        if (text.split(" ").size == 1) {
            styleClass.add("toolbar-label")
        } else {
            styleClass.add("toolbar-label-wrap")
        }
        isVisible = false
        textAlignment = TextAlignment.CENTER
    }

    init {
        children.addAll(imageStack, label)
        prefHeight = 64.0
        prefWidth = 72.0

        isFocusTraversable = true
        styleClass.add("toolbar-button")

        setAlignment(label, Pos.BOTTOM_CENTER)
        setLabelInsets()

        // Each listener passes the other property's current value, so the highlight always
        // reflects both focus and press together.
        focusedProperty().addListener { _, _, b -> setImageBackground(b, isPressed) }
        CoroutineScope(Dispatchers.JavaFx).launch {
            getFocusFlow(this@ToolbarButton).collectLatest { focused ->
                label.isVisible = focused
            }
        }
        pressedProperty().addListener { _, _, b -> setImageBackground(isFocused, b) }
        requestFocusOnHover()
    }

    private fun setImageBackground(isFocused: Boolean, isPressed: Boolean) {
        imageStack.background = when {
            // Pressed is checked before focused, so a focused button that is being pressed shows
            // the pressed fill.
            isPressed -> {
                Background(BackgroundFill(Colors.white60Color, CornerRadii(50.0), Insets(0.0)))
            }
            isFocused -> {
                Background(BackgroundFill(Colors.white20Color, CornerRadii(50.0), Insets(0.0)))
            }
            else -> {
                Background.EMPTY
            }
        }
    }

    fun getImageResource() = iconView.image

    fun setImageResource(toolbarIcon: Image) {
        iconView.image = toolbarIcon
    }

    fun setText(text: String) {
        label.text = text
        setLabelInsets()
    }

    private fun setLabelInsets() {
        // The margin is 2 px for multi-line text and 8 px otherwise; for example, "Save\nall"
        // gives 2 px.
        StackPane.setMargin(
            label,
            Insets(0.0, 0.0, if (isBigLabel()) 2.0 else 8.0, 0.0),
        )
    }

    private fun isBigLabel(): Boolean {
        // The text counts as big only when it contains an explicit newline; wrapping caused by the
        // style does not count.
        return label.text.split("\n").size > 1
    }
}
