/*
 * Models a timer as paused, running or finished, and each variant carries the timer's id and its
 * time as a string.
 */
package org.nortador.sharedui.viewmodels.usecases

sealed interface TimerState {
    val id: String
    val time: String

    data class Paused(override val id: String, override val time: String) : TimerState
    data class Running(override val id: String, override val time: String) : TimerState
    data class Finished(override val id: String, override val time: String) : TimerState
}
