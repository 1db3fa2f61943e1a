/*
 * A focusable toolbar button that stacks a 40×40 icon area over a hidden caption. Focus gives the
 * icon area a faint rounded background, and pressing gives it a stronger one. After two seconds of
 * continuous focus, the icon moves up 12 and the caption appears. Losing focus reverts both
 * immediately. Hovering requests focus, so the mouse triggers the same effects.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.application.Platform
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.Colors
import org.nortador.sharedui.utils.getFocusFlow

class ToolbarButton(icon: Image, text: String) : StackPane() {

    /**
     * The view is sized to the image's own width and height, so callers choose the displayed size
     * when they load the Image.
     */
    private val iconView = ImageView(icon).also {
        it.fitHeight = icon.height
        it.fitWidth = icon.width
        it.isPreserveRatio = true
        it.isCache = true
    }

    private val imageStack = StackPane().also {
        it.prefHeight = 40.0
        it.maxHeight = 40.0
        it.prefWidth = 40.0
        it.maxWidth = 40.0

        // This is StackPane's static alignment constraint, applied to iconView inside imageStack.
        setAlignment(iconView, Pos.CENTER)
        it.children.add(iconView)
    }

    private val label = Label(text)

    init {
        // The style is chosen once, from the constructor text: "Play" gets "toolbar-label", while
        // "Remote buzz" gets the wrap style. setText does not revisit this choice.
        if (text.split(" ").size == 1)
            label.styleClass.add("toolbar-label")
        else
            label.styleClass.add("toolbar-label-wrap")
        label.isVisible = false
        label.textAlignment = TextAlignment.CENTER
        children.addAll(imageStack, label)

        prefHeight = 64.0
        prefWidth = 72.0
        isFocusTraversable = true

        styleClass.add("toolbar-button")

        setAlignment(label, Pos.BOTTOM_CENTER)
        setLabelInsets()

        // The focus and pressed listeners each pass the current value of the other property, so
        // the background always reflects both states.
        focusedProperty().addListener { _, _, focused -> setImageBackground(focused, isPressed) }
        CoroutineScope(Dispatchers.JavaFx).launch {
            // collectLatest cancels a pending delay when focus changes. If focus is gained and
            // then lost after one second, the caption is never shown, and the false value hides it
            // at once.
            getFocusFlow(this@ToolbarButton).collectLatest {focused ->
                if(focused) {
                    delay(2000) // Wait 2 seconds and then show label
                }
                Platform.runLater {
                    imageStack.translateY = if (focused) -12.0 else 0.0
                    label.isVisible = focused
                }
            }
        }

        pressedProperty().addListener { _, _, pressed -> setImageBackground(isFocused, pressed) }
        requestFocusOnHover()
    }

    private fun setImageBackground(isFocused: Boolean, isPressed: Boolean) {
        // Pressed takes precedence over focused. White60 is shown while pressed, white20 while
        // only focused, and no background otherwise.
        val background = when {
            isPressed -> Background(
                BackgroundFill(
                    Colors.white60Color,
                    CornerRadii(50.0),
                    Insets(0.0)
                )
            )
            isFocused -> Background(
                    BackgroundFill(
                            Colors.white20Color,
                            CornerRadii(50.0),
                            Insets(0.0)
                    )
            )
            else -> Background.EMPTY
        }

        imageStack.background = background
    }

    fun setImageResource(toolbarIcon: Image) {
        this.iconView.image = toolbarIcon
    }

    fun setText(text: String) {
        label.text = text
        setLabelInsets()
    }

    private fun setLabelInsets() {
        // The bottom margin is 2 when the caption contains a line break and 8 otherwise; for
        // example, "Play" gets 8.
        setMargin(label, Insets(0.0, 0.0, if (isBigLabel()) 2.0 else 8.0, 0.0))
    }

    /**
     * Only explicit "\n" breaks count; text wrapped by the label style does not.
     */
    private fun isBigLabel() = label.text.split("\n").size > 1
}
