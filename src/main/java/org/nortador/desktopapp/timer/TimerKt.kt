package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.first
import mu.KLogger
import mu.KotlinLogging

/**
 * The empty lambda only lets KotlinLogging derive the logger name from where the lambda is
 * declared, so the name follows this file's facade class, and renaming or moving the file changes
 * it. Being a public top-level value, it is the same logger for every caller that imports it.
 */
val logger: KLogger = KotlinLogging.logger { }

/** Time elapsed since this timer started. */
val TimerState.elapsed get() = duration - remaining

/**
 * The fraction of this timer that has completed.
 * This is in the range `[0, 1]`, where `0` is the timer not running and `1` is the timer just finished running.
 */
val TimerState.progress get() = elapsed / duration

/** `true` if this timer has not started. */
val Timer.isReady get() = state.value is TimerState.Ready

/** `true` if this timer has started but not completed. */
val Timer.isRunning get() = state.value is TimerState.Running

/** `true` if this timer is paused. */
val Timer.isPaused get() = state.value is TimerState.Paused

/** `true` if this timer has completed. */
val Timer.isFinished get() = state.value is TimerState.Finished

/**
 * Suspends this coroutine until this [Timer] has not started.
 * @return the first state of the timer that is a [TimerState.Ready].
 */
suspend fun Timer.awaitReady() = state.first { it is TimerState.Ready }

/**
 * Suspends this coroutine until this [Timer] has started but not completed.
 * @return the first state of the timer that is a [TimerState.Running].
 */
suspend fun Timer.awaitRunning() = state.first { it is TimerState.Running }

/**
 * Suspends this coroutine until this [Timer] is paused.
 * @return the first state of the timer that is a [TimerState.Paused].
 */
suspend fun Timer.awaitPaused() = state.first { it is TimerState.Paused }

/**
 * Suspends this coroutine until this [Timer] has completed.
 * @return the first state of the timer that is a [TimerState.Finished].
 */
suspend fun Timer.awaitFinished() = state.first { it is TimerState.Finished }
