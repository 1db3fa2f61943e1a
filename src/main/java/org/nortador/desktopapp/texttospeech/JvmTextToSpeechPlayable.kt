/*
 * Plays one piece of speech audio once through a Java Sound Clip and publishes its lifecycle as a
 * StateFlow. The constructor decodes the bytes, opens a clip on the first mixer that supports the
 * format, and registers a listener whose START and STOP events drive the state changes. play and
 * interrupt share a Mutex, so they never run at the same time. play acts only in Ready and
 * interrupt only in Playing. interrupt marks Interrupting before stopping, so the STOP event can
 * tell an interruption from a natural end.
 */
package org.nortador.desktopapp.texttospeech

import mu.KotlinLogging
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

private val logger = KotlinLogging.logger {}

class JvmTextToSpeechPlayable(
    override val text: String,
    audioData: ByteArray
): TextToSpeechPlayable {

    private val mutex = Mutex()

    private val _state = MutableStateFlow<TextToSpeechPlayableState>(Ready)
    override val state: StateFlow<TextToSpeechPlayableState> = _state.asStateFlow()

    private val clip: Clip

    init {
        val inputStream = ByteArrayInputStream(audioData)
        // getAudioInputStream throws if the bytes are not a recognized audio format, so
        // construction fails instead of producing a Ready playable.
        val audioStream = AudioSystem.getAudioInputStream(inputStream)

        val audioFormat = audioStream.format
        val dataLineInfo = DataLine.Info(Clip::class.java, audioFormat)
        // Mixers are checked in the order AudioSystem lists them, and the first that can supply a
        // Clip for this exact format is used; if none can, the constructor throws
        // IllegalStateException.
        val mixer = AudioSystem
            .getMixerInfo()
            .firstOrNull {
                val mixer = AudioSystem.getMixer(it)
                mixer.isLineSupported(dataLineInfo)
            } ?: error("Mixer not found")

        clip = AudioSystem.getClip(mixer).apply {
            open(audioStream)

            // Line events arrive on a Java Sound thread rather than the caller's coroutine, so
            // every transition goes through the atomic updateAndGet in update.
            addLineListener { lineEvent ->
                logger.trace { "Playable line event: ${lineEvent.type}" }

                when (lineEvent.type) {
                    LineEvent.Type.START -> update { Playing }
                    LineEvent.Type.STOP -> {
                        // A stop requested by interrupt() ends as Interrupted, otherwise playback finished
                        update { if (it is Interrupting) Interrupted else Completed }
                        // The line is closed on every STOP, so a clip plays at most once; this is
                        // why play accepts only the Ready state.
                        close()
                    }
                    else -> Unit
                }
            }
        }

        logger.debug { "Playable created, text: '$text'" }
    }

    /**
     * Applies the transition atomically and logs the state that resulted, not the requested one.
     */
    private fun update(block: (TextToSpeechPlayableState) -> TextToSpeechPlayableState) {
        val copy = _state.updateAndGet(block)
        when (copy) {
            is TextToSpeechPlayableState.Ready -> logger.debug { "Playable created, text: '$text'" }
            is TextToSpeechPlayableState.Playing -> logger.debug { "Playable playing ..., text: '$text'" }
            is TextToSpeechPlayableState.Interrupting -> logger.debug { "Playable interrupting ..., text: '$text'" }
            is TextToSpeechPlayableState.Interrupted -> logger.debug { "Playable interrupted, text: '$text'" }
            is TextToSpeechPlayableState.Completed -> logger.debug { "Playable completed, text: '$text'" }
        }
    }

    override suspend fun play() {
        mutex.withLock {
            // After a STOP the state is Interrupted or Completed, so a second play call only logs
            // and returns.
            if (isReady()) {
                clip.start()
                awaitPlaying()
            } else {
                logger.debug { "Won't play, not in Ready state" }
            }
        }
    }

    override suspend fun interrupt() {
        mutex.withLock {
            if (isPlaying()) {
                // This must come before clip.stop(), so the STOP listener sees Interrupting and
                // reports Interrupted; in the reverse order it would report Completed.
                update { Interrupting }
                clip.stop()
            } else {
                logger.debug { "Won't interrupt, not in Playing state" }
            }
        }
    }

    private object Ready: TextToSpeechPlayableState.Ready

    private object Playing : TextToSpeechPlayableState.Playing

    private object Interrupting: TextToSpeechPlayableState.Interrupting

    private object Interrupted: TextToSpeechPlayableState.Interrupted

    private object Completed: TextToSpeechPlayableState.Completed
}
