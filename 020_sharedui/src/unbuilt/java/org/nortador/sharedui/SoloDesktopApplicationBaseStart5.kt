/*
 * Turns each widget click into a call on one of the view models held by the shared base, then
 * records a named click event through its click tracker. The timer handlers also pass the timer
 * view state, which is read just after the view model call, so it reflects whatever that call has
 * already set. Chat, help, remote buzz and explore also toggle the toolbar's visibility. Profile
 * and menu-item clicks toggle the popup instead. Error close records no event.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class SoloDesktopApplicationBaseStart5 internal constructor(
    private val base: SoloDesktopApplicationBase,
) : WidgetListener {
    public override fun onTimerPlayPauseClicked() {
        base.timerViewModel.onRunPauseTimer()
        base.clickEvents.track("TIMER_PLAY_PAUSE", base.timerViewModel.timerViewState.value)
    }

    public override fun onTimerMinimizeClicked() {
        base.timerViewModel.minimizeTimer()
        base.clickEvents.track("TIMER_MINIMIZE", base.timerViewModel.timerViewState.value)
    }

    public override fun onTimerCloseClicked() {
        base.timerViewModel.cancelTimer()
        base.clickEvents.track("TIMER_CLOSE", base.timerViewModel.timerViewState.value)
    }

    public override fun onChatButtonClick() {
        base.toolbarViewModel.openChatBot()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("CHAT")
    }

    public override fun onHelpButtonClick() {
        base.toolbarViewModel.openHelp()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("HELP")
    }

    public override fun onExploreButtonClick() {
        // Unlike the other toolbar actions, explore toggles the toolbar before starting the
        // feature.
        base.widgetViewModel.toggleToolbarVisibility()
        base.ftueViewModel.startFtue()
        base.clickEvents.track("EXPLORE")
    }

    public override fun onRemoteBuzzButtonClick() {
        base.toolbarViewModel.buzzRemote()
        base.widgetViewModel.toggleToolbarVisibility()
        base.clickEvents.track("REMOTE_BUZZ")
    }

    public override fun onProfileClicked() {
        base.widgetViewModel.toggleToolbarPopupVisibility()
        base.clickEvents.track("PROFILE")
    }

    public override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        base.widgetViewModel.toggleToolbarPopupVisibility()
        base.toolbarViewModel.onToolbarMenuItemClicked(item)
        // The event name is the menu item's title, so items that share a title are tracked as the
        // same event.
        base.clickEvents.track(item.title)
    }

    public override fun onToolbarEscapeClick() {
        base.widgetViewModel.onToolbarEscapeClick()
        base.clickEvents.track("TOOLBAR_ESCAPE")
    }

    public override fun onToolbarPopupMenuEscapeClick() {
        base.widgetViewModel.onToolbarPopupMenuEscapeClick()
        base.clickEvents.track("TOOLBAR_POPUP_MENU_ESCAPE")
    }

    public override fun onDisambiguationEscapeClick() {
        base.avatarViewModel.onDisambiguationEscapeClick()
        base.clickEvents.track("DISAMBIGUATION_ESCAPE")
    }

    public override fun onXioBallClick() {
        base.avatarViewModel.onXioBallClick()
        base.clickEvents.track("XIO_BALL")
    }

    public override fun onTimerEscapeClicked() {
        base.widgetViewModel.onTimerEscapeClicked()
        base.clickEvents.track("TIMER_ESCAPE", base.timerViewModel.timerViewState.value)
    }

    public override fun onErrorCloseClicked(errorId: Long) {
        // The error id is passed through unchanged.
        base.avatarViewModel.onErrorCloseClicked(errorId)
    }
}
