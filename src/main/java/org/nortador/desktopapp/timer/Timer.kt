/*
 * Declares a timer with an id, initial duration and observable state, driven by suspending run,
 * pause, reset, restart and add calls.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.StateFlow

import kotlin.time.Duration

interface Timer {
    val id: String
    val state: StateFlow<TimerState>
    val initialDuration: Duration

    suspend fun run()
    suspend fun pause()
    suspend fun reset()
    suspend fun restart()
    suspend fun add(extra: Duration)
}
