package org.nortador.desktopapp.ptt

import java.nio.ByteOrder
import java.util.WeakHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.nortador.core.PrimaryClientCore
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession as CoreSpeechSession
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

/**
 * Fast for a command, Slow while dictating notes in transcription mode.
 */
enum class TranscriptionSpeed { Fast, Slow }

operator fun ObserveTranscriptionModeUseCase.invoke(): Flow<TranscriptionSpeed> =
    isInNotesTranscriptionModeState.map { if (it) TranscriptionSpeed.Slow else TranscriptionSpeed.Fast }

/**
 * One push-to-talk utterance on the core, in the format the microphone records (16 kHz, 16-bit
 * mono, little-endian) and the language of the core's context. It becomes the core's listening
 * session when made, opens on its first frame and ends with [PrimaryClientCore.stopListening];
 * [listener] hears how it ended.
 */
class SpeechSession private constructor(
    private val core: PrimaryClientCore,
    val transcriptionSpeed: TranscriptionSpeed,
    private val session: CoreSpeechSession,
) : CoreSpeechSession by session {

    constructor(core: PrimaryClientCore, transcriptionSpeed: TranscriptionSpeed) : this(
        core,
        transcriptionSpeed,
        core.create(
            AudioFormat(
                ORIGIN_SAMPLE_RATE, ORIGIN_BIT_DEPTH, ORIGIN_CHANNELS,
                AudioEncoding.LINEAR16, ByteOrder.LITTLE_ENDIAN, core.context.value.locale,
            )
        ),
    )

    var listener: SpeechListener = NoOpSpeechListener()

    init {
        synchronized(listeningSessions) { listeningSessions[core] = this }
    }

    override suspend fun send(frame: ByteArray) {
        if (state.value.isReady) session.open()
        session.send(frame)
    }

    /**
     * Closes the stream of an open session (the transcript follows from the cloud); a session
     * that never sent a frame is cancelled.
     */
    internal suspend fun stop() {
        try {
            when {
                state.value.isOpen -> close().also { listener.onUnPressed() }
                state.value.isReady -> fail(InterruptedException("Released before any audio")).also { listener.onCancelled() }
            }
        } catch (t: Throwable) {
            listener.onError()
            throw t
        }
    }

    internal companion object {
        val listeningSessions = WeakHashMap<PrimaryClientCore, SpeechSession>()
    }
}

/**
 * True from the making of a push-to-talk session until [stopListening].
 */
val PrimaryClientCore.isListening: Boolean
    get() = synchronized(SpeechSession.listeningSessions) { SpeechSession.listeningSessions[this] != null }

suspend fun PrimaryClientCore.stopListening() {
    synchronized(SpeechSession.listeningSessions) { SpeechSession.listeningSessions.remove(this) }?.stop()
}
