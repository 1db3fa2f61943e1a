package org.nortador.sharedui.fxviews.widget

/**
 * Receives TimerPane's button and Escape actions.
 */
interface TimerListener {
    fun onTimerPlayPauseClicked()
    fun onTimerMinimizeClicked()
    fun onTimerCloseClicked()
    fun onTimerEscapeClicked()
}
