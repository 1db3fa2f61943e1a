/*
 * Plays a bundled sound through the JavaFX MediaPlayer and mirrors its status into a state flow.
 * Player callbacks publish Playing or Ready. Play and stop each issue a player command under a
 * mutex and then call awaitPlaying or awaitReady while still holding the lock, so a second call
 * cannot start until the first one's wait ends.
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

public class TimerRingerImpl(
    private val resource: String = "/timer.wav",
    factory: (Media) -> MediaPlayer = ::MediaPlayer,
) : TimerRinger {
    private val _state = MutableStateFlow<TimerRingerState>(Ready)
    override val state: StateFlow<TimerRingerState> = _state.asStateFlow()

    private val mutex = Mutex()

    /**
     * The player is built on the first play or stop call. The !! throws a NullPointerException if
     * the resource is not found on the classpath.
     */
    private val mediaPlayer by lazy {
        val uri = javaClass.getResource(resource)!!.toURI()
        val uriString = uri.toString()
        val media = Media(uriString)
        val player = factory(media)

        player.onPlaying = Runnable {
            update { Playing }
        }
        player.onStopped = Runnable {
            update { Ready }
        }
        // Stopping at end of media triggers onStopped, which resets the state to Ready, so the
        // next play can start again.
        player.onEndOfMedia = Runnable {
            player.stop()
        }

        player
    }

    init {
        logger.debug { "Timer ringer created" }
    }

    /**
     * updateAndGet applies block atomically, and the resulting state is logged.
     */
    private fun update(block: (TimerRingerState) -> TimerRingerState) {
        _state.updateAndGet(block).also {
            logger.debug { "Timer ringer state changed: $it" }
        }
    }

    override suspend fun stop() {
        mutex.withLock {
            // The player is stopped only while it is playing. Otherwise nothing is issued and
            // nothing is awaited.
            if (mediaPlayer.status == MediaPlayer.Status.PLAYING) {
                mediaPlayer.stop()
                awaitReady()
            }
        }
    }

    override suspend fun play() {
        mutex.withLock {
            // The call is skipped while the player is already playing, so a repeated play neither
            // restarts the sound nor waits.
            if (mediaPlayer.status != MediaPlayer.Status.PLAYING) {
                mediaPlayer.play()
                awaitPlaying()
            }
        }
    }

    /**
     * Singleton state values published by the callbacks. Ready is also the initial state.
     */
    public object Ready : TimerRingerState.Ready

    public object Playing : TimerRingerState.Playing
}
