/*
 * A countdown timer that publishes its state as a StateFlow and moves it between ready, running,
 * paused and finished through suspend commands. Every public command runs under one mutex, so job
 * cancellation and state changes from different callers cannot interleave. Running launches a
 * coroutine in the given scope that collects countDown from the current remaining time and turns
 * each emitted value into a new state. Pause, reset, restart and add all cancel and join the
 * current job before they change state.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TimerImpl(
    override val id: String,
    override val initialDuration: Duration,
    internal val tickInterval: Duration = 1.seconds,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : Timer {
    /** the main mutex for all changes */
    private val mutex = Mutex()

    /** the internal data flow representing timer state */
    private val _state = MutableStateFlow<TimerState>(Ready(id, initialDuration))

    /** the public data flow provider representing timer state */
    override val state = _state.asStateFlow()

    /** the timer counting down job */
    private var timerJob: Job? = null

    init {
        // Zero, negative and infinite durations fail with an IllegalStateException.
        check(initialDuration.isPositive() && initialDuration > Duration.ZERO && initialDuration < Duration.INFINITE) {
            "Invalid duration: $initialDuration"
        }
        logger.debug { "$this created" }
    }

    internal fun update(block: (TimerState) -> TimerState) {
        // The block may be retried under contention, so it should not have side effects.
        val next = _state.updateAndGet(block)
        logger.debug { "$this state changed: $next" }
    }

    /** create a timer counting down job and save it */
    private suspend fun startTimerJob() {
        // Cancelling first keeps at most one counting job writing state.
        cancelTimerJob()
        timerJob = scope.launch {
            // The job starts from the current remaining time, so a timer paused at 40s of 60s
            // resumes from 40s.
            countDown(initialDuration = state.value.remaining, tickInterval = tickInterval).collect { remaining ->
                update {
                    // Reaching zero gives Finished with the same duration. Every other tick gives
                    // Running.
                    if (remaining == Duration.ZERO) Finished(it.id, it.duration)
                    else Running(it.id, it.duration, remaining)
                }
            }
        }
    }

    /** cancel the timer counting down job */
    private suspend fun cancelTimerJob() {
        // Joining waits for the job to end, so no late tick can overwrite a state set after this
        // call.
        timerJob?.cancelAndJoin()
        timerJob = null
    }

    override suspend fun run() {
        mutex.withLock {
            if (isRunning(this)) {
                logger.debug { "Won't run, $this is running" }
                // Returning inside withLock still releases the mutex.
                return
            }
            if (isFinished(this)) {
                logger.debug { "Won't run, $this is finished, call restart or reset" }
                return
            }
            startTimerJob()
        }
    }

    override suspend fun pause() {
        mutex.withLock {
            if (isRunning(this)) {
                cancelTimerJob()
                // The job is cancelled before Paused is written. The stored remaining time is what
                // run resumes from.
                update { Paused(it.id, it.duration, it.remaining) }
            } else {
                logger.debug { "Won't pause, $this not running" }
            }
        }
    }

    override suspend fun reset() {
        mutex.withLock {
            if (isReady(this)) {
                logger.debug { "Won't reset, $this is ready" }
            } else {
                resetInternal()
            }
        }
    }

    private suspend fun resetInternal() {
        cancelTimerJob()
        update { Ready(id, initialDuration) }
    }

    override suspend fun restart() {
        mutex.withLock {
            // Unlike reset, restart works from any state, including ready.
            resetInternal()
            startTimerJob()
        }
    }

    override suspend fun add(extra: Duration) {
        mutex.withLock {
            cancelTimerJob()
            // A timer at 10s of 60s with 30s extra becomes Running with a duration of 90s and 40s
            // remaining, and a new job counts down from 40s.
            update { Running(it.id, it.duration + extra, it.remaining + extra) }
            startTimerJob()
        }
    }

    private data class Ready(override val id: String, override val duration: Duration) : TimerState.Ready {
        /**
         * Remaining equals the full duration, so running from ready counts down the whole time.
         */
        override val remaining = duration
    }

    private data class Paused(
        override val id: String,
        override val duration: Duration,
        override val remaining: Duration,
    ) : TimerState.Paused

    internal data class Running(
        override val id: String,
        override val duration: Duration,
        override val remaining: Duration,
    ) : TimerState.Running

    internal data class Finished(override val id: String, override val duration: Duration) : TimerState.Finished {
        /**
         * Remaining is fixed at zero, which is why run refuses to resume a finished timer.
         */
        override val remaining = Duration.ZERO
    }
}
