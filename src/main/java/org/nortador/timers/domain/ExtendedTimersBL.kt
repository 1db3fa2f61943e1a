/*
 * Keeps a list of timers in a state flow and changes each timer by swapping in a changed copy. A
 * ticker flow drives a coroutine that, on each emission, takes one second off every running timer.
 * It then marks timers that reach zero as finished, plays a sound and schedules their removal a
 * few seconds later. Those pending removal jobs are kept in cancelJobs so that restart and extend
 * can call them off. start reports ids that appear or disappear by comparing successive snapshots,
 * and unnamed timers get the lowest free number as an ordinal tag.
 */
package org.nortador.timers.domain

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.timers.OrdinalUtils
import org.nortador.timers.OrdinalUtils.Companion.ordinal
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.SoundEffectPlayer

/**
 * Building an instance launches the tick-processing coroutine in scope right away, so timers start
 * counting down as soon as they are created.
 */
class ExtendedTimersBL(
    tickerFactory: TickerFactory,
    provider: ResourcesProvider,
    private val soundEffectPlayer: SoundEffectPlayer,
    private val scope: CoroutineScope,
) {
    private val log = KotlinLogging.logger { }

    /**
     * Timers are kept in creation order, and every change replaces the whole list through update.
     */
    private val _timers = MutableStateFlow<List<ExtendedTimer>>(emptyList())
    val timers: StateFlow<List<ExtendedTimer>> = _timers

    private val ticker = tickerFactory.buildTicker()
    /**
     * Maps a timer id to its delayed removal job; an entry is added only when a timer finishes,
     * and restart and extend take it out and cancel it.
     */
    private val cancelJobs = mutableMapOf<String, Job>()

    /**
     * This block runs after the property initializers above it, so ticker and cancelJobs already
     * exist when the coroutine starts.
     */
    init {
        processRemaining()
    }

    /**
     * Ordinal tags follow [locale] from here on. [onAdd] and [onRemove] get the id of each timer
     * that comes or goes; this suspends for as long as the caller's coroutine runs.
     */
    suspend fun start(locale: StateFlow<String>, onAdd: (String) -> Unit, onRemove: (String) -> Unit) {
        OrdinalUtils.initialize(locale)
        // Holds the previous snapshot's ids; for example, known {a, b} followed by a list with {b,
        // c} calls onAdd(c) and onRemove(a).
        var known = emptySet<String>()
        timers.collect { current ->
            val ids = current.map { it.id }.toSet()
            (ids - known).forEach(onAdd)
            (known - ids).forEach(onRemove)
            known = ids
        }
    }

    fun isPlayingSound(): Boolean = soundEffectPlayer.isPlaying.value

    fun stopSound() {
        soundEffectPlayer.stop()
    }

    /**
     * The tag is built from timers.value, so a timer without a name is numbered against the list
     * that exists at that moment.
     */
    fun create(requestId: String, displayTag: String?, style: ExtendedTimer.Style, duration: Duration) {
        _timers.update { currentTimers ->
            val extendedTimer = ExtendedTimer(
                id = requestId,
                tag = buildTag(displayTag),
                style = style,
                visibility = ExtendedTimer.Visibility.Visible,
                state = ExtendedTimer.State.Running,
                initialDuration = duration,
                remaining = duration.toTimerTime(),
                remainingDuration = duration
            )

            currentTimers + extendedTimer
        }
    }

    fun cancel(id: String) {
        log.debug("Cancelling timer with id: {}", id)

        val timerToCancel = _timers.value.firstOrNull { it.id == id }
        // The sound is stopped only when the cancelled timer is the finished one that may be
        // ringing.
        if (timerToCancel != null && timerToCancel.state is ExtendedTimer.State.Finished && isPlayingSound()) {
            stopSound()
        }

        _timers.update { currentTimers -> currentTimers.filterNot { it.id == id } }
    }

    fun findByName(name: String): ExtendedTimer? {
        // A digit-only name such as "2" is turned into its ordinal so that it matches generated
        // tags; a digit string beyond Int range makes toInt throw NumberFormatException.
        val timerToSearch = if (name.isNotBlank() && name.all { it.isDigit() }) {
            name.toInt().ordinal()
        } else {
            name
        }

        return _timers.value.firstOrNull { it.tag == timerToSearch }
    }

    fun pause(id: String) {
        log.debug("Pausing timer with id: {}", id)
        updateTimer(id) { it.pauseTimer() }
    }

    fun resume(id: String) {
        log.debug("Resuming timer with id: {}", id)
        updateTimer(id) { it.resumeTimer() }
    }

    fun cancelAll() {
        log.debug("Cancelling all timers")
        // Each id goes through cancel, so each one gets the same stop-sound check.
        timers.value.map { cancel(it.id) }
    }

    fun restart(id: String) {
        log.debug("Restarting timer with id: {}", id)
        updateTimer(id) { it.restartTimer() }

        // The pending removal is cancelled after the reset, so a finished timer that runs again is
        // not dropped when the earlier delay ends.
        cancelJobs.remove(id)?.cancel()
    }

    fun show(id: String) {
        log.debug("Showing timer with id: {}", id)
        updateTimer(id) { it.showTimer() }
    }

    fun hide(id: String) {
        log.debug("Hiding timer with id: {}", id)
        updateTimer(id) { it.hideTimer() }
    }

    fun expand(id: String) {
        log.debug("Expanding timer with id: {}", id)
        updateTimer(id) { it.copy(expanded = true) }
    }

    fun compact(id: String) {
        log.debug("Compacting timer with id: {}", id)
        updateTimer(id) { it.copy(expanded = false) }
    }

    fun extend(id: String, duration: Duration) {
        log.debug("Extending timer with id: {} by {}", id, duration)
        updateTimer(id) { it.extendTimer(duration) }
        // Like restart: a finished timer that runs again must not be removed.
        cancelJobs.remove(id)?.cancel()
    }

    fun finish(id: String) {
        log.debug("Finishing timer with id: {}", id)
        _timers.update { currentTimers -> currentTimers.filterNot { it.id == id } }
    }

    fun onPlayPauseClick(id: String) {
        val timerToPlayOrPause = _timers.value.firstOrNull { it.id == id } ?: return

        // A finished timer starts over from its initialDuration, which extend may have raised.
        when (timerToPlayOrPause.state) {
            // If the timer has finished, restart it, the same with Running to Paused and Paused to Running
            ExtendedTimer.State.Finished -> restart(id)
            ExtendedTimer.State.Running -> pause(id)
            ExtendedTimer.State.Paused -> resume(id)
            else -> {
                log.debug("Timer is not running or paused")
            }
        }
    }

    private fun processRemaining() {
        scope.launch {
            // This will process all the timers and update the timeRemaining
            log.debug("Observing timers ticker")
            ticker
                .onEach {
                    // The countdown runs before the finish check, so a timer going from 1s to 0s
                    // on this tick is marked finished on the same tick.
                    _timers.update { currentTimers -> currentTimers.map(::updateRemaining) }
                    _timers.update { currentTimers -> currentTimers.map { checkFinishedTimers(it) } }
                }
                .collect()
        }
    }

    /**
     * For example, 65s running becomes 64s with the text "01:04"; paused, finished or zero timers
     * are returned unchanged.
     */
    internal fun updateRemaining(timer: ExtendedTimer) : ExtendedTimer {
        // If the timer is not running or the remaining duration is 0 or less, return the timer as is
        if (timer.state != ExtendedTimer.State.Running || timer.remainingDuration <= Duration.ZERO) {
            return timer
        }

        return timer.copy(
            remainingDuration = timer.remainingDuration - 1.seconds,
            remaining = (timer.remainingDuration - 1.seconds).toTimerTime()
        )
    }

    internal suspend fun checkFinishedTimers(timer: ExtendedTimer) : ExtendedTimer {
        // Only a running timer at exactly zero counts as newly finished; once it is marked
        // Finished, later ticks skip it.
        if (timer.state != ExtendedTimer.State.Running || timer.remainingDuration != Duration.ZERO) {
            return timer
        }

        val job = scope.launch {
            log.debug("Timer {} has finished. Gracefully shutdown in a few seconds", timer.id)
            // Keep the finished timer around for a few seconds before removing it
            delay(7.seconds)

            // The sound keeps playing while another finished timer is still waiting for its
            // removal.
            val othersFinished = _timers.value.any { it.id != timer.id && it.state == ExtendedTimer.State.Finished }
            if (isPlayingSound() && !othersFinished) stopSound()
            finish(timer.id)
        }

        // Any earlier job for this id is replaced and cancelled, so only one removal is pending
        // per timer, even if the update lambda runs again.
        cancelJobs.put(timer.id, job)?.cancel()
        // Only one sound plays at a time, even when several timers finish together.
        if (!isPlayingSound()) playTimerSound()

        return timer.finishTimer()
    }

    private fun buildTag(tag: String?): String = tag?.takeIf { it.isNotBlank() } ?: getNextAvailableTag(timers.value).ordinal()

    /**
     * Digits are pulled from each tag, so "1st" gives 1 and "Pasta 2" gives 2; tags with no digits
     * are skipped. With used [1, 3], the range 1..3 gives 2 as the next tag.
     */
    private fun getNextAvailableTag(tags: List<ExtendedTimer>): Int {
        val usedTags = tags.mapNotNull { timer ->
            timer.tag.takeIf { it.isNotBlank() }?.filter { it.isDigit() }?.toIntOrNull()
        }

        // Find the first available sequential number starting from 1
        return (1..usedTags.size + 1).firstOrNull { it !in usedTags }
            ?: (usedTags.maxOrNull()?.plus(1) ?: 1)
    }

    private fun updateTimer(id: String, update: (ExtendedTimer) -> ExtendedTimer) {
        _timers.update { currentTimers ->
            currentTimers.map { timer ->
                if (timer.id == id) update(timer) else timer
            }.toMutableList()
        }
    }

    private fun playTimerSound() {
        soundEffectPlayer.play()
    }
}

internal fun ExtendedTimer.pauseTimer() = copy(state = ExtendedTimer.State.Paused)

internal fun ExtendedTimer.resumeTimer() = copy(state = ExtendedTimer.State.Running)

internal fun ExtendedTimer.showTimer() = copy(visibility = ExtendedTimer.Visibility.Visible)

internal fun ExtendedTimer.hideTimer() = copy(visibility = ExtendedTimer.Visibility.Hidden)

internal fun ExtendedTimer.finishTimer() = copy(state = ExtendedTimer.State.Finished)

/**
 * Uses initialDuration, which already includes any time added by extendTimer.
 */
internal fun ExtendedTimer.restartTimer() = copy(
    remaining = initialDuration.toTimerTime(),
    remainingDuration = initialDuration,
    state = ExtendedTimer.State.Running,
)

/**
 * Adds [duration] to the time left and to the whole; a finished timer runs again.
 */
internal fun ExtendedTimer.extendTimer(duration: Duration) = copy(
    initialDuration = initialDuration + duration,
    remainingDuration = remainingDuration + duration,
    remaining = (remainingDuration + duration).toTimerTime(),
    state = if (state == ExtendedTimer.State.Finished) ExtendedTimer.State.Running else state,
)

/**
 * Hours are shown only when there is at least one; for example, 3725s gives "01:02:05" and 125s
 * gives "02:05". Hours are not wrapped, so 100 hours prints "100:...".
 */
private fun Duration.toTimerTime() = if (inWholeHours > 0) {
    "%02d:%02d:%02d".format(
        inWholeHours,
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
} else {
    "%02d:%02d".format(
        inWholeMinutes % 60,
        inWholeSeconds % 60
    )
}

/**
 * Produces {"timers": [...]}, with each timer encoded by its generated serializer in list order.
 */
fun List<ExtendedTimer>.toAgentContext() = JsonObject(
    mapOf("timers" to JsonArray(map { timer ->
        Json.encodeToJsonElement(ExtendedTimer.serializer(), timer)
    }))
)
