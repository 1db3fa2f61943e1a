/*
 * Turns each widget click into calls on the application's view models, then records a click event
 * through app.clickEvents with a fixed name or the menu item's title. Every tracked handler runs
 * its view-model action before tracking. Timer events also attach the timer view state's current
 * value.
 */
package org.nortador.sharedui

import org.nortador.sharedui.fxviews.widget.WidgetListener
import org.nortador.sharedui.viewmodels.StickyNotification
import org.nortador.sharedui.viewmodels.ToolbarPopupMenuItem

class SoloWidgetListener(private val app: SoloDesktopApplicationBase) : WidgetListener {
    override fun onTimerPlayPauseClicked() {
        app.timerViewModel.onRunPauseTimer()
        // The timer state is read after onRunPauseTimer returns, so the event carries whatever
        // value the view model holds at that point.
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

    override fun onChatButtonClick() {
        app.toolbarViewModel.openChatBot()
        // Toolbar actions toggle the toolbar's visibility after their own call; the chat, help,
        // remote buzz and teacher toolkit handlers follow this order.
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("CHAT")
    }

    override fun onHelpButtonClick() {
        app.toolbarViewModel.openHelp()
        app.widgetViewModel.toggleToolbarVisibility()
        app.clickEvents.track("HELP")
    }

    override fun onExploreButtonClick() {
        // Explore toggles the toolbar before starting the FTUE, the reverse of the other toolbar
        // buttons.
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

    override fun onProfileClicked() {
        // Profile toggles the popup menu, not the toolbar.
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.clickEvents.track("PROFILE")
    }

    override fun onToolbarMenuItemClicked(item: ToolbarPopupMenuItem) {
        app.widgetViewModel.toggleToolbarPopupVisibility()
        app.toolbarViewModel.onToolbarMenuItemClicked(item)
        // The event name is the item's title, so changing a menu item's title changes what is
        // tracked.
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
    }

    override fun onTimerEscapeClicked() {
        app.widgetViewModel.onTimerEscapeClicked()
        // The widget view model handles the escape, but the tracked payload is still the timer
        // view state.
        app.clickEvents.track("TIMER_ESCAPE", app.timerViewModel.timerViewState.value)
    }

    override fun onErrorCloseClicked(errorId: Long) {
        // Closing an error sends no click event, and neither does dismissing a sticky
        // notification.
        app.avatarViewModel.onErrorCloseClicked(errorId)
    }

    override fun onStickyNotificationCloseClicked(stickyNotification: StickyNotification) {
        // Only the notification's id is passed on to the dismissal.
        app.stickyNotificationViewModel.dismissNotification(stickyNotification.id)
    }
}
