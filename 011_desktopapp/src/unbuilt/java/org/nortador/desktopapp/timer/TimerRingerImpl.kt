/*
 * Plays a bundled sound through a JavaFX MediaPlayer and mirrors the player's callbacks into a
 * state flow of Ready or Playing. play and stop share one mutex, check the player's status, send
 * the command and then suspend until the matching state arrives. Reaching the end of the sound
 * stops the player, which returns the flow to Ready.
 */
package org.nortador.desktopapp.timer

import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TimerRingerImpl(
    private val resource: String = "/timer.wav",
    factory: (Media) -> MediaPlayer = { MediaPlayer(it) },
) : TimerRinger {
    private val _state: MutableStateFlow<TimerRingerState> = MutableStateFlow(Ready)
    override val state: StateFlow<TimerRingerState> = _state.asStateFlow()

    private val mutex = Mutex()
    // Built on the first play or stop call, so a resource path that does not resolve throws there
    // through the non-null assertion.
    private val mediaPlayer: MediaPlayer by lazy {
        val url = javaClass.getResource(resource)!!
        val media = Media(url.toURI().toString())

        factory(media).apply {
            onPlaying = Runnable { update { Playing } }
            onStopped = Runnable { update { Ready } }
            // Stopping at the end of the sound moves the state back to Ready
            onEndOfMedia = Runnable { stop() }
        }
    }

    init {
        logger.debug { "Timer ringer created" }
    }

    private fun update(block: (TimerRingerState) -> TimerRingerState) {
        val next = _state.updateAndGet(block)
        logger.debug { "Timer ringer state changed: $next" }
    }

    override suspend fun stop() {
        mutex.withLock {
            if (mediaPlayer.status == MediaPlayer.Status.PLAYING) {
                mediaPlayer.stop()
                awaitReady()
            }
        }
    }

    override suspend fun play() {
        mutex.withLock {
            // A second play while the sound is playing leaves it running rather than restarting
            // it.
            if (mediaPlayer.status != MediaPlayer.Status.PLAYING) {
                mediaPlayer.play()
                awaitPlaying()
            }
        }
    }

    object Ready : TimerRingerState.Ready
    object Playing : TimerRingerState.Playing
}
