/*
 * Wraps one piece of encoded audio in a Java Sound clip and exposes its playback lifecycle as a
 * state flow that moves from Ready to Playing, then to Completed, or through Interrupting to
 * Interrupted. The clip's line listener drives the state on START and STOP events. play and
 * interrupt only start or stop the clip, under a shared mutex. After a stop the clip is closed and
 * the state no longer reads Ready.
 */
package org.nortador.desktopapp.texttospeech

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JvmTextToSpeechPlayable(
    override val text: String,
    audioData: ByteArray,
) : TextToSpeechPlayable {
    private object Ready : TextToSpeechPlayableState.Ready
    private object Playing : TextToSpeechPlayableState.Playing
    private object Interrupting : TextToSpeechPlayableState.Interrupting
    private object Interrupted : TextToSpeechPlayableState.Interrupted
    private object Completed : TextToSpeechPlayableState.Completed

    private val mutex = Mutex()

    private val _state = MutableStateFlow<TextToSpeechPlayableState>(Ready)
    override val state: StateFlow<TextToSpeechPlayableState> = _state.asStateFlow()

    /**
     * Built eagerly in the constructor: undecodable bytes make getAudioInputStream throw, and a
     * missing clip-capable mixer throws IllegalStateException.
     */
    private val clip: Clip = ByteArrayInputStream(audioData).let { stream ->
        AudioSystem.getAudioInputStream(stream).let {
            val lineInfo = DataLine.Info(Clip::class.java, it.format)
            // Pick the first mixer able to provide a clip for this audio format
            val mixerInfo = AudioSystem.getMixerInfo().firstOrNull { info ->
                AudioSystem.getMixer(info).isLineSupported(lineInfo)
            } ?: error("Mixer not found")
            AudioSystem.getClip(mixerInfo).apply {
                open(it)
                addLineListener { event ->
                    logger.trace { "Playable line event: ${event.type}" }
                    when (event.type) {
                        LineEvent.Type.START -> update { Playing }
                        LineEvent.Type.STOP -> {
                            // Here it is the current state, not the audio stream; the Interrupting
                            // mark set by interrupt is what separates a user stop from reaching
                            // the end of the audio.
                            update { if (it is Interrupting) Interrupted else Completed }
                            // Closing releases the line, so this clip cannot be started again.
                            close()
                        }

                        else -> Unit // do nothing
                    }
                }
            }
        }
    }

    init {
        logger.debug { "Playable created, text: '$text'" }
    }

    private fun update(block: (TextToSpeechPlayableState) -> TextToSpeechPlayableState) {
        // Applies the transition atomically, then logs according to the resulting state.
        when (_state.updateAndGet(block)) {
            is TextToSpeechPlayableState.Interrupting -> logger.debug { "Playable interrupting ..., text: '$text'" }
            is TextToSpeechPlayableState.Playing -> logger.debug { "Playable playing ..., text: '$text'" }
            is TextToSpeechPlayableState.Completed -> logger.debug { "Playable completed, text: '$text'" }
            is TextToSpeechPlayableState.Interrupted -> logger.debug { "Playable interrupted, text: '$text'" }
            is TextToSpeechPlayableState.Ready -> logger.debug { "Playable created, text: '$text'" }
        }
    }

    /**
     * The mutex keeps play and interrupt from interleaving their state checks and clip calls.
     */
    override suspend fun play(): Unit = mutex.withLock {
        if (isReady(this)) {
            clip.start()
            awaitPlaying(this)
        } else logger.debug { "Won't play, not in Ready state" }
    }

    override suspend fun interrupt() = mutex.withLock {
        if (!isPlaying(this)) {
            logger.debug { "Won't interrupt, not in Playing state" }
            return@withLock
        }

        // Must come before clip.stop(), because the STOP event reads this state to choose
        // Interrupted; stopping first would report Completed.
        update { Interrupting }

        clip.stop()
    }
}
