package org.nortador.sharedui.fxviews.models

/** What the simple timer bar shows: the remaining [time] text and whether it runs. */
data class TimerViewState(val time: String, val isPaused: Boolean, val isFinished: Boolean)
