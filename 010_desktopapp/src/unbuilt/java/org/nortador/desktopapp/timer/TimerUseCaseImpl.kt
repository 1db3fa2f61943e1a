/*
 * Exposes TimerManager's current timer through TimerUseCase. The flow tracks whichever timer the
 * manager holds and turns each of its states into a client state with formatted remaining time, or
 * emits null when there is no timer. Run, pause and restart do nothing when there is no timer.
 */
package org.nortador.desktopapp.timer

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import org.nortador.sharedui.viewmodels.usecases.TimerUseCase
import org.nortador.sharedui.viewmodels.usecases.TimerState.Finished as ClientFinished
import org.nortador.sharedui.viewmodels.usecases.TimerState.Paused as ClientPaused
import org.nortador.sharedui.viewmodels.usecases.TimerState.Running as ClientRunning
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class TimerUseCaseImpl(private val timerManager: TimerManager) : TimerUseCase {

  /**
   * transformLatest stops collecting the old timer's states as soon as the manager publishes a new
   * timer or null.
   */
  override fun getTimerFlow() = timerManager.timer.transformLatest { timer ->
    if (timer == null) {
      emitAll<Nothing?>(flowOf(null))
    } else {
      emitAll(timer.state.map {
        val formattedTime = when {
          // The total duration, not the remaining time, picks the format: a 90-minute timer keeps
          // the hour format even with 5 minutes left.
          it.duration >= 1.toDuration(DurationUnit.HOURS) -> it.remaining.formatHours()
          else -> it.remaining.formatMinutes()
        }
        when (it) {
          is TimerState.Finished -> ClientFinished(it.id, formattedTime)
          is TimerState.Paused, is TimerState.Ready -> ClientPaused(it.id, formattedTime)
          is TimerState.Running -> ClientRunning(it.id, formattedTime)
        }
      })
    }
  }

  override suspend fun runTimer() {
    timerManager.timer.value?.run()
  }

  override suspend fun pauseTimer() {
    timerManager.timer.value?.pause()
  }

  override suspend fun restartTimer() {
    // Restart replaces the timer with a new one that has the same id and initial duration.
    timerManager.timer.value?.let { timerManager.create(it.id, it.initialDuration) }
  }

  override suspend fun cancelTimer() {
    timerManager.cancel()
  }

  override suspend fun createTimer(id: String, duration: Duration) {
    timerManager.create(id, duration)
  }
}
