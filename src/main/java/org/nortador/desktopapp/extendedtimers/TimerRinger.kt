package org.nortador.desktopapp.extendedtimers

import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.timers.SoundEffectPlayer

/**
 * Rings for finished timers: the timer sound repeats from [play] until [stop]. The player is made
 * on the first play; [isPlaying] follows the player's own playing and stopped reports.
 */
class TimerRinger(
    private val createMediaPlayer: (Media) -> MediaPlayer,
    private val resource: String = "/timer.wav",
) : SoundEffectPlayer {
    private val playing = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = playing.asStateFlow()

    private val mediaPlayer by lazy {
        createMediaPlayer(Media(javaClass.getResource(resource)!!.toURI().toString())).apply {
            cycleCount = MediaPlayer.INDEFINITE
            onPlaying = Runnable { playing.value = true }
            onStopped = Runnable { playing.value = false }
        }
    }

    override fun play() = mediaPlayer.play()

    override fun stop() = mediaPlayer.stop()
}
