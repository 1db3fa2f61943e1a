/*
 * Lays out six toolbar buttons in a row and forwards each click, plus escape presses, to the
 * ToolbarListener held in listener. Each button's hint text is set at construction. A coroutine
 * launched in the given scope sets the hint texts again from Strings for every value collected
 * from the localization flow. setUserLoginStatus shows or hides the chat and teacher toolkit
 * buttons, and the other four always stay visible.
 */
package org.nortador.sharedui.fxviews.widget

import javafx.geometry.Pos
import javafx.scene.image.Image
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.fxviews.avatar.XioBarPane
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.onClick
import org.nortador.sharedui.utils.onEscapeClick

class ToolbarPane(
    localizationContextFlow: StateFlow<LocalizationContext>,
    viewModelScope: CoroutineScope
) : XioBarPane() {

    /**
     * Read on every click, so it can be assigned after construction; while it is null, clicks are
     * ignored.
     */
    var listener: ToolbarListener? = null
    private val iconChat = Image(ImageResources.icChat, 28.0, 28.0, true, true)
    private val iconHelp = Image(ImageResources.icHelp, 28.0, 28.0, true, true)
    private val icExplore = Image(ImageResources.icExplore, 28.0, 28.0, true, true)
    private val iconRemote = Image(ImageResources.icRemote, 28.0, 28.0, true, true)
    private val iconProfile = Image(ImageResources.icProfile, 28.0, 28.0, true, true)
    private val iconTeacherToolkit = Image(ImageResources.icTeacherToolkit, 28.0, 28.0, true, true)
    private val iconChatButton: ToolbarButton
    private val iconHelpButton: ToolbarButton
    private val icExploreButton: ToolbarButton
    private val iconRemoteButton: ToolbarButton
    private val iconProfileButton: ToolbarButton
    private val iconTeacherToolkitButton: ToolbarButton
    private val container: HBox

    init {
        iconChatButton = ToolbarButton(iconChat, Strings.TOOLBAR_ICON_HINT_CHAT_BUTTON).apply {
            alignment = Pos.CENTER
            onClick {
                listener?.onChatButtonClick()
            }
        }
        iconHelpButton = ToolbarButton(iconHelp, Strings.TOOLBAR_ICON_HINT_HELP_BUTTON).apply {
            alignment = Pos.CENTER
            onClick { listener?.onHelpButtonClick() }
        }
        icExploreButton = ToolbarButton(icExplore, Strings.TOOLBAR_ICON_HINT_EXPLORE_BUTTON).apply {
            alignment = Pos.CENTER
            onClick { listener?.onExploreButtonClick() }
        }
        iconRemoteButton = ToolbarButton(iconRemote, Strings.TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON).apply {
            alignment = Pos.CENTER
            onClick { listener?.onRemoteBuzzButtonClick() }
        }
        iconProfileButton = ToolbarButton(iconProfile, Strings.TOOLBAR_ICON_HINT_ACCOUNT_BUTTON).apply {
            alignment = Pos.CENTER
            onClick { listener?.onProfileClicked() }
        }
        iconTeacherToolkitButton = ToolbarButton(iconTeacherToolkit, Strings.TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON).apply {
            alignment = Pos.CENTER
            onClick { listener?.onTeacherToolkitClicked() }
        }
        container = HBox().apply {
            // The display order differs from the declaration order: chat, teacher toolkit, remote,
            // explore, help, profile.
            children.addAll(iconChatButton, iconTeacherToolkitButton, iconRemoteButton, icExploreButton, iconHelpButton, iconProfileButton)
        }
        AnchorPane.setTopAnchor(container, 0.0)
        AnchorPane.setBottomAnchor(container, 0.0)
        // The row fills the pane's full height, with 12 of inset on each side.
        AnchorPane.setLeftAnchor(container, 12.0)
        AnchorPane.setRightAnchor(container, 12.0)
        children.add(container)
        prefHeight = 72.0
        onEscapeClick {
            listener?.onToolbarEscapeClick()
        }
        // The hints are read from Strings again whenever the locale changes.
        viewModelScope.launch {
            // A StateFlow gives its current value to a new collector at once, so the texts are
            // refreshed as soon as collection starts and again for each later distinct value. The
            // collection lasts as long as viewModelScope does.
            localizationContextFlow.collectLatest {
                iconChatButton.setText(Strings.TOOLBAR_ICON_HINT_CHAT_BUTTON)
                iconHelpButton.setText(Strings.TOOLBAR_ICON_HINT_HELP_BUTTON)
                icExploreButton.setText(Strings.TOOLBAR_ICON_HINT_EXPLORE_BUTTON)
                iconRemoteButton.setText(Strings.TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON)
                iconProfileButton.setText(Strings.TOOLBAR_ICON_HINT_ACCOUNT_BUTTON)
                iconTeacherToolkitButton.setText(Strings.TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON)
            }
        }
    }

    /**
     * Until this is first called, all six buttons are shown.
     */
    fun setUserLoginStatus(isLoggedIn: Boolean, isUserSubscriptionValid: Boolean) {
        // Both conditions must hold; for example, a user who is logged in but has an invalid
        // subscription still has the two buttons hidden.
        val areLoggedInOnlyButtonsVisible = isLoggedIn && isUserSubscriptionValid
        // Setting isManaged as well as isVisible removes a hidden button from the HBox layout, so
        // the remaining buttons close the gap instead of leaving empty space.
        iconChatButton.isManaged = areLoggedInOnlyButtonsVisible
        iconChatButton.isVisible = areLoggedInOnlyButtonsVisible
        iconTeacherToolkitButton.isManaged = areLoggedInOnlyButtonsVisible
        iconTeacherToolkitButton.isVisible = areLoggedInOnlyButtonsVisible
    }
}
