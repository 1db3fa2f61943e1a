package org.nortador.sharedui.fxviews.widget

/**
 * Receives TimerPane's button and Escape actions, and ExtendedTimerPane's buttons. Each pane calls
 * only its own members, so the others do nothing by default.
 */
interface TimerListener {
    fun onTimerPlayPauseClicked()
    fun onTimerMinimizeClicked() {}
    fun onTimerCloseClicked()
    fun onTimerEscapeClicked() {}
    fun onTimerCompactClicked() {}
    fun onTimerExpandClicked() {}
    fun onTimerHideClicked() {}
}
