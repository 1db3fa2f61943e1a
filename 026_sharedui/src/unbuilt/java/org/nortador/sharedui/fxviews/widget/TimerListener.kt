/*
 * Receives clicks from the timer pane's play/pause, hide and close buttons.
 */
package org.nortador.sharedui.fxviews.widget

interface TimerListener {
    fun onTimerPlayPauseClicked()
    fun onTimerMinimizeClicked()
    fun onTimerCloseClicked()
}
