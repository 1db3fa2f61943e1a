package org.nortador.desktopapp.timer

import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.nortador.sharedui.viewmodels.usecases.TimerState as SharedTimerState

/**
 * Converts timer states into shared UI states; timers of an hour or longer show hours.
 */
internal fun Flow<TimerState>.mapToSharedTimerState(): Flow<SharedTimerState> = map {
    // The hours format depends on the full duration, not on what remains, so a two-hour timer
    // keeps it after dropping below one hour.
    val time = if (it.duration >= 1.hours) it.remaining.formatHours() else it.remaining.formatMinutes()
    when (it) {
        is TimerState.Finished -> SharedTimerState.Finished(it.id, time)
        is TimerState.Paused, is TimerState.Ready -> SharedTimerState.Paused(it.id, time)
        is TimerState.Running -> SharedTimerState.Running(it.id, time)
    }
}
