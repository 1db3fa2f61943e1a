package org.nortador.sharedui.fxviews.models

/**
 * What a timer pane shows: the remaining time as text, and whether the timer is paused or finished.
 */
data class TimerViewState(
    val id: String,
    val time: String,
    val isPaused: Boolean,
    val isFinished: Boolean,
)
