package org.nortador.desktopapp.timer

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import org.nortador.sharedui.viewmodels.usecases.TimerState as SharedTimerState

/**
 * Follows the state of the latest timer, or emits a single null while there is no timer.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun Flow<Timer?>.flatMapLatestTimerState(): Flow<SharedTimerState?> =
    flatMapLatest { timer ->
        if (timer == null) flowOf(null) else timer.state.mapToSharedTimerState()
    }
