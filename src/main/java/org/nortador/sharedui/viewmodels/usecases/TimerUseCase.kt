/*
 * Declares suspending timer controls, with the resulting states published as TimerState values on
 * timerFlow.
 */
package org.nortador.sharedui.viewmodels.usecases

import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration

interface TimerUseCase {
    val timerFlow: Flow<TimerState>
    suspend fun runTimer()
    suspend fun pauseTimer()
    suspend fun restartTimer()
    suspend fun cancelTimer()
    suspend fun createTimer(id: String, duration: Duration)
}
