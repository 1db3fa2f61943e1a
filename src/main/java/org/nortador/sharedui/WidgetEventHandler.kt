/*
 * Turns widget clicks into view model calls and click tracking. Most toolbar buttons run their
 * action, then toggle toolbar visibility, then record a fixed label with clickEvents. Profile and
 * menu items toggle the popup instead, and the escape handlers delegate to the matching view
 * model. Error and sticky notification closes are passed on by id without being tracked.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

private class WidgetEventHandler(
    private val app: SoloDesktopApplicationBase,
) : WidgetListener {
    override fun onChatButtonClick() {
        app.toolbarViewModel.openChatBot()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("CHAT")
    }

    override fun onHelpButtonClick() {
        app.toolbarViewModel.openHelp()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("HELP")
    }

    /**
     * Unlike the other toolbar buttons, the toolbar is toggled before the action, so the FTUE
     * starts after the visibility change.
     */
    override fun onExploreButtonClick() {
        app.widgetViewModel.toggleToolbarVisibility()
        app.ftueViewModel.startFtue()
        app.clickEvents.track("EXPLORE")
    }

    override fun onRemoteBuzzButtonClick() {
        app.toolbarViewModel.buzzRemote()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("REMOTE_BUZZ")
    }

    override fun onTeacherToolkitClicked() {
        app.toolbarViewModel.openTeacherToolkit()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("TEACHER_TOOLKIT")
    }

    /**
     * Profile toggles the popup menu rather than the toolbar itself.
     */
    override fun onProfileClicked() {
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.clickEvents.track("PROFILE")
    }

    /**
     * The popup is toggled before the view model handles the item, and the tracked label is the
     * item's title rather than a fixed string.
     */
    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.toolbarViewModel.onToolbarMenuItemClicked(item)
        app.clickEvents.track(item.title)
    }

    override fun onToolbarEscapeClick() {
        app.widgetViewModel.onToolbarEscapeClick()
        app.clickEvents.track("TOOLBAR_ESCAPE")
    }

    override fun onToolbarPopupMenuEscapeClick() {
        app.widgetViewModel.onToolbarPopupMenuEscapeClick()
        app.clickEvents.track("TOOLBAR_POPUP_MENU_ESCAPE")
    }

    override fun onDisambiguationEscapeClick() {
        app.avatarViewModel.onDisambiguationEscapeClick()
        app.clickEvents.track("DISAMBIGUATION_ESCAPE")
    }

    /**
     * After the avatar handles the click, class notes are shown or hidden to match notes
     * transcription mode, always with empty text.
     */
    override fun onXioBallClick() {
        app.avatarViewModel.onXioBallClick()
        app.clickEvents.track("XIO_BALL")
        val isInTranscriptionMode =
            app.observeTranscriptionModeUseCase.isInNotesTranscriptionMode()
        app.soloContainer.setClassNotesState(isInTranscriptionMode, "")
    }

    override fun onErrorCloseClicked(errorId: Long) {
        app.avatarViewModel.onErrorCloseClicked(errorId)
    }

    override fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification) {
        app.stickyNotificationViewModel.dismissNotification(stickyNotification.id)
    }
}
