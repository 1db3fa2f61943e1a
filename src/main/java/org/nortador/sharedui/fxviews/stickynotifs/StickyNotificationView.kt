/*
 * Shows one sticky notification as a bar with styled title text, a row of option buttons and a
 * close button. setNotification can be called repeatedly. Each call records the notification id,
 * rebuilds the title from rich text runs, replaces the option buttons and rebinds the close action
 * to the new notification. Title runs map to CSS ids through getStyleId, and the nested options
 * container turns each option into a button.
 */
package org.nortador.sharedui.fxviews.stickynotifs

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.fxviews.ftue.RoundedOutlineButton
import org.nortador.sharedui.fxviews.utils.requestFocusOnHover
import org.nortador.sharedui.fxviews.widget.ImageButton
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.toRichTextItems
import org.nortador.sharedui.viewmodels.RegularOption
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.StickyNotificationOption

class StickyNotificationView : XioBarPane() {

    companion object {
        private const val CSS_STYLE_LABEL_NOTIF = "transcript-text-notif"
        private const val CSS_STYLE_LABEL_NOTIF_BOLD = "transcript-text-notif-bold"
        private const val CSS_STYLE_LABEL_NOTIF_UNDERLINED = "transcript-text-notif-underlined"
    }

    private val mainContainer = HBox()
    /**
     * This is created on first use, which happens in init when it is added to the main container.
     * It gives a 48x48 click area around a 17x17 icon, loaded with its aspect ratio preserved and
     * smooth scaling.
     */
    private val closeButton by lazy {
        ImageButton(Image(ImageResources.icErrorClose, 17.0, 17.0, true, true)).apply {
            prefHeight = 48.0
            prefWidth = 48.0

            requestFocusOnHover(this)
        }
    }

    private val textFlow = TextFlow()
    private val optionsContainer = StickyNotificationOptions()

    /**
     * This holds the id of the notification last passed to setNotification and stays null until
     * the first call; callers can read it, but only this class sets it.
     */
    var currentId: String? = null
        private set

    init {
        setStateError()

        mainContainer.apply {
            alignment = Pos.CENTER_RIGHT
            spacing = 12.0
        }

        textFlow.apply {
            maxHeight = 0.0
        }

        mainContainer.children.addAll(textFlow, optionsContainer, closeButton)

        AnchorPane.setTopAnchor(mainContainer, 0.0)
        AnchorPane.setBottomAnchor(mainContainer, 0.0)
        AnchorPane.setLeftAnchor(mainContainer, 18.0)
        AnchorPane.setRightAnchor(mainContainer, 18.0)

        children.addAll(mainContainer)

        prefHeight = 72.0
    }

    fun setNotification(notification: StickyNotification, onCloseClicked: (notification: StickyNotification) -> Unit) {
        currentId = notification.id

        val items = notification.title.toRichTextItems().map {
            // Each run becomes its own Text node whose id picks the style; for example, a run that
            // is both bold and underlined gets the bold style.
            Text(it.text).apply { id = getStyleId(it.isBold, it.isUnderlined) }
        }
        // Clearing first stops the previous notification's title runs from piling up.
        textFlow.children.clear()
        textFlow.children.addAll(items)
        optionsContainer.setButtons(notification.options)

        onClick(closeButton) { onCloseClicked(notification) }
    }

    // Bold takes precedence over underlined
    private fun getStyleId(isBold: Boolean = false, isUnderlined: Boolean = false): String = when {
        isBold -> CSS_STYLE_LABEL_NOTIF_BOLD
        isUnderlined -> CSS_STYLE_LABEL_NOTIF_UNDERLINED
        else -> CSS_STYLE_LABEL_NOTIF
    }

    /**
     * Options for a sticky notification
     */
    private class StickyNotificationOptions : HBox() {
        init {
            alignment = Pos.CENTER
            spacing = 12.0
        }

        /**
         * Create and add buttons to this container given options
         */
        fun setButtons(options: List<StickyNotificationOption>) {
            // Existing buttons are removed so repeated calls replace the buttons rather than
            // append to them; an empty list leaves no buttons.
            children.clear()
            options.forEach { option ->
                children.add(option.createButton())
            }
        }

        /**
         * Returns a button based on its corresponding type
         */
        private fun StickyNotificationOption.createButton(): RoundedOutlineButton = when (this) {
            is RegularOption -> RoundedOutlineButton().apply {
                prefHeight = 48.0
                // Inside apply, plain this is the button, so this@createButton is needed to read
                // the option's text.
                text = this@createButton.text
                onClick(this) { this@createButton.action() }
            }
        }
    }
}
