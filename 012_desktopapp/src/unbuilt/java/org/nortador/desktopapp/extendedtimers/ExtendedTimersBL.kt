package org.nortador.desktopapp.extendedtimers

import com.ibm.icu.text.RuleBasedNumberFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import mu.KotlinLogging
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimer
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase

class ExtendedTimersBL(
    tickerFactory: TickerFactory,
    private val localizationService: LocalizationService,
    private val timerRinger: TimerRinger,
    private val extendedTimersState: ExtendedTimersState,
    private val scope: CoroutineScope,
) : ExtendedTimersUseCase {
    private val log = KotlinLogging.logger { }

    private val _timers = MutableStateFlow<List<ExtendedTimer>>(emptyList())
    override val timers: StateFlow<List<ExtendedTimer>> = _timers

    private val ticker = tickerFactory.buildTicker()
    private val cancelJobs = mutableMapOf<String, Job>()

    /**
     * The formatter is written by the locale collector and read by other callers. Each locale
     * change replaces it, but tags already built keep their old text.
     */
    private val ordinalFormatter = AtomicReference<RuleBasedNumberFormat>()

    init {
        processRemaining()
        scope.launch {
            localizationService.localizationContextFlow.collectLatest {
                ordinalFormatter.set(
                    RuleBasedNumberFormat(Locale.forLanguageTag(it.locale), RuleBasedNumberFormat.ORDINAL)
                )
            }
        }
    }

    val isPlayingSound: Boolean
        get() = timerRinger.state.value is TimerRingerState.Playing

    suspend fun stopSound() {
        onTimerRingStop(extendedTimersState)
        timerRinger.stop()
    }

    override fun create(id: String, tag: String?, style: ExtendedTimer.Style, time: Duration) {
        _timers.update { currentTimers ->
            val extendedTimer = ExtendedTimer(
                id = id,
                tag = buildTag(tag),
                style = style,
                visibility = ExtendedTimer.Visibility.Visible,
                state = ExtendedTimer.State.Running,
                initialDuration = time,
                timerTime = time.toTimerTime(),
                remainingDuration = time
            )

            currentTimers + extendedTimer
        }
    }

    override suspend fun cancel(id: String) {
        log.debug("Cancelling timer with id: {}", id)

        // The timer is looked up before removal, since its state decides whether the ringing must
        // stop.
        val timerToCancel = _timers.value.firstOrNull { it.id == id }
        if (timerToCancel != null && timerToCancel.state is ExtendedTimer.State.Finished && isPlayingSound) {
            stopSound()
        }

        _timers.update { currentTimers -> currentTimers.filterNot { it.id == id } }
    }

    fun findByName(name: String): ExtendedTimer? {
        // A digit-only name is turned into an ordinal in the current locale, such as "2" into
        // "2nd" in English, to match generated tags.
        val timerToSearch = if (name.isNotBlank() && name.all { it.isDigit() }) {
            ordinalFormatter.get().format(name.toInt())
        } else {
            name
        }

        return _timers.value.firstOrNull { it.tag == timerToSearch }
    }

    override suspend fun pause(id: String) {
        log.debug("Pausing timer with id: {}", id)
        updateTimer(id) { pauseTimer(it) }
    }

    override suspend fun resume(id: String) {
        log.debug("Resuming timer with id: {}", id)
        updateTimer(id) { resumeTimer(it) }
    }

    suspend fun cancelAll() {
        log.debug("Cancelling all timers")
        timers.value.map { cancel(it.id) }
    }

    override suspend fun restart(id: String) {
        log.debug("Restarting timer with id: {}", id)
        updateTimer(id) { restartTimer(it) }

        // The removal job of a finished timer is cancelled, so the restarted timer isn't removed
        // seven seconds later.
        cancelJobs.remove(id)?.cancel()
    }

    override fun show(id: String) {
        log.debug("Showing timer with id: {}", id)
        updateTimer(id) { showTimer(it) }
    }

    override fun hide(id: String) {
        log.debug("Hiding timer with id: {}", id)
        updateTimer(id) { hideTimer(it) }
    }

    fun finish(id: String) {
        log.debug("Finishing timer with id: {}", id)
        // Unlike cancel, this neither stops the sound nor touches the removal job.
        _timers.update { currentTimers -> currentTimers.filterNot { it.id == id } }
    }

    override suspend fun playOrPause(id: String) {
        // An unknown id is ignored.
        val timerToPlayOrPause = _timers.value.firstOrNull { it.id == id } ?: return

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
                    _timers.update { currentTimers -> currentTimers.map(::updateRemaining) }
                    // This runs after the decrement so that a timer reaching zero finishes on the
                    // same tick.
                    _timers.update { currentTimers -> currentTimers.map { checkFinishedTimers(it) } }
                }
                .collect()
        }
    }

    internal fun updateRemaining(timer: ExtendedTimer) : ExtendedTimer {
        // If the timer is not running or the remaining duration is 0 or less, return the timer as is
        if (timer.state != ExtendedTimer.State.Running || timer.remainingDuration <= Duration.ZERO) {
            return timer
        }

        // Each tick subtracts one second, so 10s becomes 9s. A timer at zero or below is left
        // alone.
        return timer.copy(
            remainingDuration = timer.remainingDuration - 1.seconds,
            timerTime = (timer.remainingDuration - 1.seconds).toTimerTime()
        )
    }

    internal suspend fun checkFinishedTimers(timer: ExtendedTimer) : ExtendedTimer {
        // Only a running timer whose remaining time is exactly zero finishes here. finishTimer
        // moves it out of Running, so later ticks don't launch a second removal job.
        if (timer.state != ExtendedTimer.State.Running || timer.remainingDuration != Duration.ZERO) {
            return timer
        }

        val job = scope.launch {
            log.debug("Timer {} has finished. Gracefully shutdown in a few seconds", timer.id)
            // Keep the finished timer around for a few seconds before removing it
            delay(7.seconds)

            if (isPlayingSound) stopSound()
            finish(timer.id)
        }

        // Kept so that restart can cancel the pending removal of this timer.
        cancelJobs[timer.id] = job
        // When several timers finish together, the sound is started only once.
        if (!isPlayingSound) playTimerSound()

        return finishTimer(timer)
    }

    /**
     * A blank tag is treated like a missing one and gets the next free ordinal.
     */
    private fun buildTag(tag: String?): String = tag?.takeIf { it.isNotBlank() } ?: ordinalFormatter.get().format(
        getNextAvailableTag(timers.value)
    )

    private fun getNextAvailableTag(tags: List<ExtendedTimer>): Int {
        // Only the digits of each tag count, so "2nd" counts as 2. Tags without digits are
        // skipped.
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

    private suspend fun playTimerSound() {
        onTimerRing(extendedTimersState)
        timerRinger.play()
    }
}
