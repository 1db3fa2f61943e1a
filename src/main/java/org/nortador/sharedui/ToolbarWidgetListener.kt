/*
 * Routes widget clicks to the view models held by the application base and records most of them
 * through clickEvents under a fixed event name. Toolbar buttons toggle the toolbar's visibility,
 * while profile and menu-item clicks toggle the popup instead. Error and sticky-notification close
 * clicks are not tracked.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class ToolbarWidgetListener(private val base: SoloDesktopApplicationBase) : WidgetListener {
    override fun onChatButtonClick() {
        base.toolbarViewModel.openChatBot()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("CHAT")
    }

    override fun onHelpButtonClick() {
        base.toolbarViewModel.openHelp()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("HELP")
    }

    /**
     * Here visibility is toggled before the FTUE starts, whereas the other toolbar buttons act
     * first and toggle afterwards.
     */
    override fun onExploreButtonClick() {
        base.widgetViewModel.toggleToolbarVisibility()
        base.ftueViewModel.startFtue()
        base.clickEvents.track("EXPLORE")
    }

    override fun onRemoteBuzzButtonClick() {
        base.toolbarViewModel.buzzRemote()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("REMOTE_BUZZ")
    }

    override fun onTeacherToolkitClicked() {
        base.toolbarViewModel.openTeacherToolkit()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("TEACHER_TOOLKIT")
    }

    override fun onProfileClicked() {
        // This is the same popup toggle that a menu-item click performs before it dispatches the
        // item.
        base.widgetViewModel.toggleToolbarPopupVisibility()
        base.clickEvents.track("PROFILE")
    }

    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        base.widgetViewModel.toggleToolbarPopupVisibility()
        base.toolbarViewModel.onToolbarMenuItemClicked(item)
        // The item's title becomes the event name, unlike the fixed names used by the other
        // clicks.
        base.clickEvents.track(item.title)
    }

    override fun onToolbarEscapeClick() {
        base.widgetViewModel.onToolbarEscapeClick()
        base.clickEvents.track("TOOLBAR_ESCAPE")
    }

    override fun onToolbarPopupMenuEscapeClick() {
        base.widgetViewModel.onToolbarPopupMenuEscapeClick()
        base.clickEvents.track("TOOLBAR_POPUP_MENU_ESCAPE")
    }

    override fun onDisambiguationEscapeClick() {
        base.avatarViewModel.onDisambiguationEscapeClick()
        base.clickEvents.track("DISAMBIGUATION_ESCAPE")
    }

    override fun onXioBallClick() {
        base.avatarViewModel.onXioBallClick()
        base.clickEvents.track("XIO_BALL")

        // After each ball click, the container's class-notes state is set to match whether
        // transcription is currently in notes mode.
        val isInNotesMode = base.observeTranscriptionModeUseCase.isInNotesTranscriptionMode()
        base.soloContainer.setClassNotesState(isInNotesMode, "")
    }

    override fun onErrorCloseClicked(errorId: Long) {
        base.avatarViewModel.onErrorCloseClicked(errorId)
    }

    override fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification) {
        // Dismissal goes by the notification's id rather than by the object itself.
        base.stickyNotificationViewModel.dismissNotification(stickyNotification.id)
    }
}
