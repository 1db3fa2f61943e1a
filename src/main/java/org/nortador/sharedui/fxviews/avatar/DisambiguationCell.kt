/*
 * One selectable row of the disambiguation list: a microphone icon followed by wrapping label
 * text. Styling and layout are applied once at construction, and updateItem later sets the text
 * and click action, so a cell can be refilled with different items.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.text.Font
import org.nortador.sharedui.avatarmanager.statedata.DisambiguationItem
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick

class DisambiguationCell : HBox() {
    private val label: Label = Label()
    /**
     * The image is loaded at 18 by 24, preserving its ratio and with smooth scaling.
     */
    private val icon: ImageView = ImageView(Image(ImageResources.icMic, 18.0, 24.0, true, true))
    private var onClickAction: (() -> Unit)? = null

    private fun bindData() {
        label.font = Font.font(22.0)
        label.styleClass.add("label")
        icon.styleClass.add("disambiguation-icon")

        this.styleClass.add("disambiguation-pane-item")
        this.spacing = 20.0
        setMargin(icon, Insets(0.0, 0.0, 0.0, 24.0))
        setMargin(label, Insets(0.0, 24.0, 0.0, 0.0))
        children.addAll(icon, label)
        // An unbounded max width combined with Hgrow ALWAYS lets the label take all remaining row
        // width and wrap within it.
        label.maxWidth = Double.MAX_VALUE
        label.isWrapText = true
        HBox.setHgrow(label, Priority.ALWAYS)
        alignment = Pos.CENTER_LEFT
        prefHeight = 90.0

        // The row must be focus traversable for requestFocusOnHover to give it focus.
        this.isFocusTraversable = true
        this.requestFocusOnHover()
        // onClickAction is read at click time, so updateItem can swap the action without
        // re-registering. A null action makes the click do nothing.
        this.onClick {
            onClickAction?.invoke()
        }
    }

    init {
        bindData()
    }

    fun updateItem(item: DisambiguationItem) {
        label.text = item.text
        onClickAction = item.action
    }
}
