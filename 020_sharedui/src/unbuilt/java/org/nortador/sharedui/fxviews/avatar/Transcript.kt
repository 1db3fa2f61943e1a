/*
 * Lays out a bar whose right-aligned row holds a text flow of styled rich text, plus an optional
 * status icon, option buttons and a close button. Only the text flow is placed at construction;
 * the other parts are added or removed later by their setters. The icon is always inserted at
 * index 0, and the options and close button are appended, so their order follows call order:
 * calling setCloseButton and then setOptions puts the options to the right of the close button.
 * Each text node gets its CSS id from the bar's state at the moment setText runs.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.toRichTextItems

/**
 * A bar that shows rich text, an optional icon, option buttons and a close button.
 *
 * @see setText
 * @see setOptions
 */
open class Transcript : XioBarPane() {

    /**
     * Row that holds every visible part; it fills the bar's height, with 18 on the left and either
     * 72 or 18 on the right.
     */
    private val container = HBox()
    private val textFlow = TextFlow()
    private val transcriptIcon = TranscriptIcon()
    private val optionButtonContainer = NortadorOptionContainer()

    /**
     * Built only on first use by setCloseButton: a 17-pixel image inside a 48 by 48 button that
     * takes focus when hovered.
     */
    private val closeButton: ImageButton by lazy {
        ImageButton(Image(ImageResources.icErrorClose, 17.0, 17.0, true, true)).apply {
            prefHeight = 48.0
            prefWidth = 48.0
            requestFocusOnHover(this)
        }
    }

    /**
     * Only the text flow is placed here; the icon, options and close button stay off the row until
     * their setters run.
     */
    init {
        container.alignment = Pos.CENTER_RIGHT
        container.spacing = 12.0
        textFlow.maxHeight = 0.0
        container.children.addAll(textFlow)
        AnchorPane.setTopAnchor(container, 0.0)
        AnchorPane.setBottomAnchor(container, 0.0)
        AnchorPane.setLeftAnchor(container, 18.0)
        AnchorPane.setRightAnchor(container, 72.0)
        children.add(container)
        prefHeight = 72.0
    }

    /**
     * Narrows the right margin from 72 to 18, as setRightSpacing(false) does, and also requests a
     * layout pass.
     */
    protected fun removeAvatarPadding() {
        AnchorPane.setRightAnchor(container, 18.0)
        requestLayout()
    }

    /**
     * Replaces the text flow content with styled text nodes parsed from the given rich text.
     */
    fun setText(text: String) {
        // Each parsed rich text item becomes one Text node, and its bold and underline flags pick
        // the style id.
        val items = text.toRichTextItems().map {
            Text(it.text).apply {
                id = getStyleId(isBold = it.isBold, isUnderlined = it.isUnderlined)
            }
        }

        // Clearing first makes repeated calls replace the text rather than append to it.
        textFlow.children.clear()
        textFlow.children.addAll(items)
    }

    /**
     * Shows the given options as buttons; the button container is removed when the list is empty.
     */
    fun setOptions(options: List<NortadorOption>) {
        // The buttons are updated even for an empty list, before the code decides whether the
        // container stays on the row.
        optionButtonContainer.setButtons(options)
        if (options.isEmpty()) {
            container.children.remove(optionButtonContainer)
        } else {
            // This check keeps the same node from being added twice, which a JavaFX children list
            // rejects.
            if (!container.children.contains(optionButtonContainer)) {
                container.children.add(optionButtonContainer)
            }
        }
        requestParentLayout()
    }

    fun setCloseButton(onClick: () -> Unit) {
        // Removing and then re-adding moves the button to the end of the row, so repeated calls
        // never duplicate it.
        container.children.remove(closeButton)
        container.children.add(closeButton)
        closeButton.onClick { onClick() }
        requestParentLayout()
    }

    fun setIcon(iconType: IconType?) {
        if (iconType != null) {
            transcriptIcon.setType(iconType)
            if (!container.children.contains(transcriptIcon)) {
                // Index 0 places the icon to the left of the text.
                container.children.add(0, transcriptIcon)
            }
        } else {
            container.children.remove(transcriptIcon)
        }
        requestParentLayout()
    }

    /**
     * Bold takes precedence over underline: with both flags true the result is the bold id.
     * DEFAULT and DISAMBIGUATION share the same ids, and ERROR uses the notif ids.
     */
    private fun getStyleId(isBold: Boolean = false, isUnderlined: Boolean = false): String {
        return when (getCurrentState()) {
            XioBarPane.State.DEFAULT, XioBarPane.State.DISAMBIGUATION -> {
                if(isBold) CSS_STYLE_LABEL_DEFAULT_BOLD
                else if(isUnderlined) CSS_STYLE_LABEL_DEFAULT_UNDERLINED
                else CSS_STYLE_LABEL_DEFAULT
            }
            XioBarPane.State.ERROR -> {
                if(isBold) CSS_STYLE_LABEL_NOTIF_BOLD
                else if(isUnderlined) CSS_STYLE_LABEL_NOTIF_UNDERLINED
                else CSS_STYLE_LABEL_NOTIF
            }
        }
    }

    /**
     * Sets the right margin to 72 when true and to 18 otherwise; unlike removeAvatarPadding, it
     * requests no layout here.
     */
    fun setRightSpacing(isSpacedForBall: Boolean) {
        if(isSpacedForBall) {
            AnchorPane.setRightAnchor(container, 72.0)
        } else {
            AnchorPane.setRightAnchor(container, 18.0)
        }
    }

    companion object {
        private const val CSS_STYLE_LABEL_DEFAULT = "transcript-text"
        private const val CSS_STYLE_LABEL_DEFAULT_BOLD = "transcript-text-bold"
        private const val CSS_STYLE_LABEL_DEFAULT_UNDERLINED = "transcript-text-underlined"
        private const val CSS_STYLE_LABEL_NOTIF = "transcript-text-notif"
        private const val CSS_STYLE_LABEL_NOTIF_BOLD = "transcript-text-notif-bold"
        private const val CSS_STYLE_LABEL_NOTIF_UNDERLINED = "transcript-text-notif-underlined"
    }
}
