/*
 * Builds a toolbar bar holding a horizontal row of five icon buttons (chat, help, explore, remote,
 * profile), each of which forwards its click to the optional listener. Escape on the bar goes to
 * the same listener. The buttons are created first so that the container, declared after them, can
 * add them in a fixed left-to-right order. Callers use setUserLoginStatus to show or hide the chat
 * button.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class ToolbarPane : XioBarPane() {

    /**
     * Every callback goes through a safe call, so while this is null, clicks and Escape presses do
     * nothing.
     */
    var listener: ToolbarListener? = null

    /**
     * Each icon is scaled to 28x28 with its aspect ratio preserved and smooth filtering on.
     */
    private val iconChat = Image(ImageResources.icChat, 28.0, 28.0, true, true)
    private val icExplore = Image(ImageResources.icExplore, 28.0, 28.0, true, true)
    private val iconHelp = Image(ImageResources.icHelp, 28.0, 28.0, true, true)
    private val iconRemote = Image(ImageResources.icRemote, 28.0, 28.0, true, true)
    private val iconProfile = Image(ImageResources.icProfile, 28.0, 28.0, true, true)


    private val iconChatButton: ToolbarButton = ToolbarButton(iconChat, "Nortador\nChat").also {
        it.alignment = Pos.CENTER
        it.onClick {
            listener?.onChatButtonClick()
        }
    }

    private val iconHelpButton: ToolbarButton = ToolbarButton(iconHelp, "Help").also {
        it.alignment = Pos.CENTER
        it.onClick {
            listener?.onHelpButtonClick()
        }
    }

    private val icExploreButton: ToolbarButton = ToolbarButton(icExplore, "Explore").also {
        it.alignment = Pos.CENTER
        it.onClick {
            listener?.onExploreButtonClick()
        }
    }
    private val iconRemoteButton: ToolbarButton = ToolbarButton(iconRemote, "Find my\nremote").also {
        it.alignment = Pos.CENTER
        it.onClick {
            listener?.onRemoteBuzzButtonClick()
        }
    }

    private val iconProfileButton: ToolbarButton = ToolbarButton(iconProfile, "Account").also {
        it.alignment = Pos.CENTER
        it.onClick {
            listener?.onProfileClicked()
        }
    }

    /**
     * Kotlin initialises properties in declaration order, so all five buttons already exist here.
     * The addAll order sets their left-to-right order. Only an AnchorPane parent reads these
     * anchors: they stretch the row to full height and inset it 12 px on each side.
     */
    private val container = HBox().also {
        it.children.addAll(iconChatButton, iconHelpButton, icExploreButton, iconRemoteButton, iconProfileButton)
        AnchorPane.setTopAnchor(it, 0.0)
        AnchorPane.setBottomAnchor(it, 0.0)
        AnchorPane.setLeftAnchor(it, 12.0)
        AnchorPane.setRightAnchor(it, 12.0)
        children.add(it)
    }

    init {

        prefHeight = 72.0

        onEscapeClick {
            listener?.onToolbarEscapeClick()
        }
    }

    /**
     * The chat button shows only when both flags are true. For example, logged in with an invalid
     * subscription hides it. Clearing isManaged as well as isVisible makes the HBox stop reserving
     * its space, so the other four buttons close the gap.
     */
    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid: Boolean) {
        val isChatButtonVisible = isLoggedIn && isUserSubscriptionValid
        iconChatButton.isManaged = isChatButtonVisible
        iconChatButton.isVisible = isChatButtonVisible
    }
}
