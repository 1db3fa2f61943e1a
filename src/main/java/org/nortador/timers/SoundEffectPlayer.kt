package org.nortador.timers

import kotlinx.coroutines.flow.StateFlow

/**
 * Rings for a finished timer. Playback is reported through isPlaying.
 */
interface SoundEffectPlayer {
    val isPlaying: StateFlow<Boolean>
    fun play()
    fun stop()
}
