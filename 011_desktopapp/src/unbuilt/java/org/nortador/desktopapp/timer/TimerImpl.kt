/*
 * Runs a countdown timer whose current state (Ready, Paused, Running or Finished) is published
 * through a StateFlow. The public suspend operations run under one mutex, so state checks and job
 * changes never interleave. A single coroutine job collects the countdown and turns each remaining
 * value into a Running state, or into Finished at zero. Every operation that touches the job
 * cancels and joins the old one before starting another.
 */
package org.nortador.desktopapp.timer

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TimerImpl(
    override val id: String,
    override val initialDuration: Duration,
    private val tickInterval: Duration = 1.seconds,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : Timer {
    init {
        // Throws IllegalStateException unless the duration is finite and above zero.
        check(initialDuration.isPositive() && initialDuration > Duration.ZERO && initialDuration < Duration.INFINITE) {
            "Invalid duration: $initialDuration"
        }
        logger.debug { "$this created" }
    }

    /**
     * Serializes run, pause, reset, restart and add against each other.
     */
    private val mutex = Mutex()

    private val _state = MutableStateFlow<TimerState>(Ready(id, initialDuration))
    override val state = _state.asStateFlow()

    /**
     * Holds the one counting coroutine, or null when the timer is stopped.
     */
    private var timerJob: Job? = null

    /**
     * updateAndGet applies the block atomically, so the logged state is the one that was actually
     * stored.
     */
    private fun update(block: (TimerState) -> TimerState) {
        val newState = _state.updateAndGet(block)
        logger.debug { "$this state changed: $newState" }
    }

    /**
     * Resumes from the current remaining value: a full duration when Ready, the leftover time when
     * Paused.
     */
    private suspend fun startTimerJob() {
        cancelTimerJob()
        timerJob = scope.launch {
            countDown(state.value.remaining, tickInterval).collect { remaining ->
                update {
                    when {
                        // Keeps the total duration, so Finished still reports what was counted.
                        remaining == Duration.ZERO -> Finished(it.id, it.duration)
                        else -> Running(it.id, it.duration, remaining)
                    }
                }
            }
        }
    }

    /**
     * Joining ensures a cancelled job cannot post a late Running state over the new one.
     */
    private suspend fun cancelTimerJob() {
        timerJob?.cancelAndJoin()
        timerJob = null
    }

    override suspend fun run() {
        mutex.withLock {
            if (isRunning) {
                logger.debug { "Won't run, $this is running" }
            } else if (isFinished) {
                logger.debug { "Won't run, $this is finished, call restart or reset" }
            } else {
                startTimerJob()
            }
        }
    }

    override suspend fun pause() {
        mutex.withLock {
            if (isRunning) {
                cancelTimerJob()
                update { Paused(it.id, it.duration, it.remaining) }
            } else {
                logger.debug { "Won't pause, $this not running" }
            }
        }
    }

    override suspend fun reset() {
        mutex.withLock {
            if (isReady) {
                logger.debug { "Won't reset, $this is ready" }
            } else {
                handleReset()
            }
        }
    }

    private suspend fun handleReset() {
        cancelTimerJob()
        update { Ready(id, initialDuration) }
    }

    /**
     * Works from any state, Finished included, by going back to Ready and counting again.
     */
    override suspend fun restart() {
        mutex.withLock {
            handleReset()
            startTimerJob()
        }
    }

    override suspend fun add(extra: Duration) {
        mutex.withLock {
            cancelTimerJob()
            // Extends both values and resumes counting even from Paused or Finished; for example,
            // remaining 10s of 60s plus 30s gives 40s of 90s.
            update { Running(it.id, it.duration + extra, it.remaining + extra) }
            startTimerJob()
        }
    }

    private data class Ready(
        override val id: String,
        override val duration: Duration,
    ) : TimerState.Ready {
        override val remaining = duration
    }

    private data class Running(
        override val id: String,
        override val duration: Duration,
        override val remaining: Duration,
    ) : TimerState.Running

    private data class Paused(
        override val id: String,
        override val duration: Duration,
        override val remaining: Duration,
    ) : TimerState.Paused

    private data class Finished(
        override val id: String,
        override val duration: Duration,
    ) : TimerState.Finished {
        override val remaining = Duration.ZERO
    }
}
