/*
 * Extension helpers for a Timer. They derive elapsed time and a progress fraction from its state,
 * check the current state value directly, and suspend until the state flow first emits a chosen
 * state.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlinx.coroutines.flow.first
import mu.KLogger
import mu.KotlinLogging

public val logger: KLogger = KotlinLogging.logger { }

public val TimerState.elapsed: Duration
    get() = duration - remaining

/**
 * Dividing one Duration by another gives a plain ratio. For example, 30s elapsed of a 120s
 * duration gives 0.25.
 */
public val TimerState.progress: Double
    get() = elapsed / duration

public fun Timer.isReady(): Boolean = state.value is TimerState.Ready

public fun Timer.isRunning(): Boolean = state.value is TimerState.Running

public fun Timer.isPaused(): Boolean = state.value is TimerState.Paused

public fun Timer.isFinished(): Boolean = state.value is TimerState.Finished

/**
 * A StateFlow replays its latest value, so first returns at once if the timer is already in that
 * state.
 */
public suspend fun Timer.awaitReady(): TimerState = state.first { it is TimerState.Ready }

public suspend fun Timer.awaitRunning(): TimerState = state.first { it is TimerState.Running }

public suspend fun Timer.awaitPaused(): TimerState = state.first { it is TimerState.Paused }

public suspend fun Timer.awaitFinished(): TimerState = state.first { it is TimerState.Finished }
