package org.nortador.desktopapp.extendedtimers

import kotlinx.coroutines.flow.StateFlow

/**
 * Playback is reported through state. Play and stop suspend, so call them from a coroutine.
 */
interface TimerRinger {
    val state: StateFlow<TimerRingerState>
    suspend fun play()
    suspend fun stop()
}
