/*
 * Shows a transcript row: an HBox anchored inside the pane holds an optional leading icon, a stack
 * with either a wrapping rich-text flow or a single-line ellipsized label, optional option buttons
 * and a trailing close button. setText fills both text views from one string, and setSingleLine
 * chooses which one is visible. setIcon, setOptions and setCloseButton edit the same child list
 * and keep its order: the icon first, options before the close button, the close button last.
 */
package org.nortador.sharedui.fxviews.avatar

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.nortador.sharedui.avatarmanager.statedata.IconType
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.toRichTextItems

open class Transcript : XioBarPane() {
    private val container = HBox()
    private val textFlow = TextFlow()
    private val label = Label().apply { textOverrun = OverrunStyle.ELLIPSIS }
    private val transcriptIcon = TranscriptIcon()
    private val optionButtonContainer = NortadorOptionContainer()
    /**
     * Built on first access, so setOptions can look it up even before setCloseButton has ever
     * added it.
     */
    private val closeButton: ImageButton by lazy {
        ImageButton(Image(ImageResources.icErrorClose, 17.0, 17.0, true, true)).apply {
            prefWidth = 48.0
            prefHeight = 48.0
            requestFocusOnHover(this)
        }
    }

    init {
        container.apply {
            alignment = Pos.CENTER_RIGHT
            spacing = 12.0
        }

        textFlow.maxHeight = 0.0

        // The label starts hidden with zero max size, so the wrapping text flow is the mode shown
        // by default.
        label.isWrapText = false
        label.isVisible = false
        label.maxHeight = 0.0
        label.maxWidth = 0.0

        val stack = StackPane()
        stack.children.addAll(textFlow, label)
        container.children += stack

        AnchorPane.setTopAnchor(container, 0.0)
        AnchorPane.setBottomAnchor(container, 0.0)
        AnchorPane.setLeftAnchor(container, 18.0)
        // A right inset of 72 leaves room beside the row; removeAvatarPadding and setRightSpacing
        // switch it between 72 and 18.
        AnchorPane.setRightAnchor(container, 72.0)

        children += container
        prefHeight = 72.0
    }

    protected fun removeAvatarPadding() {
        AnchorPane.setRightAnchor(container, 18.0)
        requestLayout()
    }

    fun setText(text: String) {
        // Style ids are fixed here from the current state, so a later state change does not
        // restyle text already shown until setText runs again.
        val items = text.toRichTextItems().map {
            Text(it.text).also { text -> text.id = getStyleId(it.isBold, it.isUnderlined) }
        }
        textFlow.children.clear()
        textFlow.children.addAll(items)
        label.text = text
    }

    fun setSingleLine(isSingleLine: Boolean) {
        if (isSingleLine) {
            textFlow.isVisible = false
            label.isVisible = true
            // -1 is USE_COMPUTED_SIZE, so the label can grow to its text width again and
            // ellipsizes only when space runs short.
            label.maxWidth = -1.0
        } else {
            textFlow.isVisible = true
            label.isVisible = false
            label.maxWidth = 0.0
        }
    }

    fun setOptions(options: List<NortadorOption>) {
        optionButtonContainer.setButtons(options)
        if (options.isEmpty()) {
            container.children -= optionButtonContainer
        } else if (!container.children.contains(optionButtonContainer)) {
            // Options sit ahead of the close button when it is already in the row.
            val closeIndex = container.children.indexOf(closeButton)
            // indexOf returns -1 while the close button is absent, and then the options go at the
            // end.
            if (closeIndex >= 0) {
                container.children.add(closeIndex, optionButtonContainer)
            } else {
                container.children += optionButtonContainer
            }
        }
        requestParentLayout()
    }

    fun setCloseButton(onClick: () -> Unit) {
        // Removing before adding moves an existing close button to the end instead of adding the
        // same node twice, which JavaFX rejects.
        container.children -= closeButton
        container.children += closeButton
        closeButton.onClick { onClick() }
        requestParentLayout()
    }

    fun setIcon(iconType: IconType?) {
        if (iconType != null) {
            transcriptIcon.setType(iconType)
            if (!container.children.contains(transcriptIcon)) {
                container.children.add(0, transcriptIcon)
            }
        } else {
            container.children -= transcriptIcon
        }
        requestParentLayout()
    }

    private fun getStyleId(isBold: Boolean = false, isUnderlined: Boolean = false): String = when (currentState) {
        // Bold takes precedence, so a run that is both bold and underlined gets only the bold id.
        XioBarPane.State.DEFAULT, XioBarPane.State.DISAMBIGUATION -> if (isBold) CSS_STYLE_LABEL_DEFAULT_BOLD else if (isUnderlined) CSS_STYLE_LABEL_DEFAULT_UNDERLINED else CSS_STYLE_LABEL_DEFAULT
        XioBarPane.State.ERROR -> if (isBold) CSS_STYLE_LABEL_NOTIF_BOLD else if (isUnderlined) CSS_STYLE_LABEL_NOTIF_UNDERLINED else CSS_STYLE_LABEL_NOTIF
    }

    companion object {
        private const val CSS_STYLE_LABEL_DEFAULT = "transcript-text"
        private const val CSS_STYLE_LABEL_DEFAULT_BOLD = "transcript-text-bold"
        private const val CSS_STYLE_LABEL_DEFAULT_UNDERLINED = "transcript-text-underlined"
        private const val CSS_STYLE_LABEL_NOTIF = "transcript-text-notif"
        private const val CSS_STYLE_LABEL_NOTIF_BOLD = "transcript-text-notif-bold"
        private const val CSS_STYLE_LABEL_NOTIF_UNDERLINED = "transcript-text-notif-underlined"
    }

    fun setRightSpacing(isSpacedForBall: Boolean) {
        if (isSpacedForBall) {
            AnchorPane.setRightAnchor(container, 72.0)
        } else {
            AnchorPane.setRightAnchor(container, 18.0)
        }
    }

}
