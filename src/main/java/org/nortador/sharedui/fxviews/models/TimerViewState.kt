package org.nortador.sharedui.fxviews.models

/** What the simple timer bar shows for the timer [id]: the remaining [time] text and whether it runs. */
data class TimerViewState(val id: String, val time: String, val isPaused: Boolean, val isFinished: Boolean)
