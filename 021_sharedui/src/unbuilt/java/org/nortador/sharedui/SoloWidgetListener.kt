/*
 * Routes each widget click to one or two view-model methods on the shared app, then usually
 * records a click event through app.clickEvents. Timer handlers read the timer view state only
 * after the action returns, so the logged state includes any change that call made synchronously.
 * Toolbar actions toggle visibility rather than hide it. Closing an error or a sticky notification
 * records nothing.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.models.TimerViewState
import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class SoloWidgetListener(private val app: SoloDesktopApplicationBase) : WidgetListener {
    override fun onTimerPlayPauseClicked() {
        app.timerViewModel.onRunPauseTimer()
        // The state is read after onRunPauseTimer, not before it, so the logged value is the
        // post-click state.
        app.clickEvents.track("TIMER_PLAY_PAUSE", app.timerViewModel.timerViewState.value)
    }

    override fun onTimerMinimizeClicked() {
        app.timerViewModel.minimizeTimer()
        app.clickEvents.track("TIMER_MINIMIZE", app.timerViewModel.timerViewState.value)
    }

    override fun onTimerCloseClicked() {
        app.timerViewModel.cancelTimer()
        app.clickEvents.track("TIMER_CLOSE", app.timerViewModel.timerViewState.value)
    }

    /**
     * Chat, help, remote buzz and teacher toolkit run their action first and then toggle the
     * toolbar. Because it is a toggle, it flips whatever visibility the toolbar has at that
     * moment.
     */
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
     * Unlike the other toolbar buttons, explore toggles the toolbar before it calls startFtue.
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
     * Profile and menu-item clicks toggle the popup, not the toolbar.
     */
    override fun onProfileClicked() {
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.clickEvents.track("PROFILE")
    }

    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.toolbarViewModel.onToolbarMenuItemClicked(item)
        // Menu items are tracked under their title, so renaming an item changes its event name.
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

    override fun onXioBallClick() {
        app.avatarViewModel.onXioBallClick()
        app.clickEvents.track("XIO_BALL")
        // The class notes text is reset to an empty string, and the flag follows the current
        // transcription mode.
        val isInTranscriptionMode = app.observeUserTranscriptionUseCase.isInTranscriptionMode().value
        app.soloContainer.setClassNotesState(isInTranscriptionMode, "")
    }

    override fun onTimerEscapeClicked() {
        app.widgetViewModel.onTimerEscapeClicked()
        app.clickEvents.track("TIMER_ESCAPE", app.timerViewModel.timerViewState.value)
    }

    /**
     * This click is not tracked. Only the avatar view model is told which error id to close.
     */
    override fun onErrorCloseClicked(errorId: Long) {
        app.avatarViewModel.onErrorCloseClicked(errorId)
    }

    override fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification) {
        app.stickyNotificationViewModel.dismissNotification(stickyNotification.id)
    }
}
