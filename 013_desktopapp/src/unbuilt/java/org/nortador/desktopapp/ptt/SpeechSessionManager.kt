/*
 * Turns push-to-talk key presses into speech sessions that stream microphone audio. The
 * constructor starts two coroutines on the given scope: one reinitializes the audio adapter when
 * the dongle connects, and the other creates a session on each press, checks permission and
 * connection, and pumps 16-bit mono samples as little-endian bytes into it. Pumping continues
 * until the next key state cancels the press block. The listening flag is true only while a stream
 * is being pumped, and cancel() ends both coroutines.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import org.nortador.core.PrimaryClientCore
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

/**
 * The core is fetched through the provider at each use, so a press after a core swap talks to the
 * current instance.
 */
class SpeechSessionManager(
    private val core: () -> PrimaryClientCore,
    private val keyEvents: Flow<KeyEvent>,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val adapter: AudioStreamAdapter,
    private val isDongleConnected: StateFlow<Boolean>,
    private val hasMicrophonePermission: StateFlow<Boolean>,
    private val transcriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession")),
) : ObserveListeningUseCase {

    private val _isListening = MutableStateFlow(false)

    init {
        scope.launch {
            // collectLatest cancels a still-running initialize when the connection state changes
            // again.
            isDongleConnected.collectLatest { connected ->
                // Re-initialize the audio adapter whenever the dongle becomes available
                if (connected && isActive) {
                    adapter.initialize()
                }
            }
        }
        scope.launch {
            // Holds the previous session weakly so it can be failed once a newer stream starts,
            // without keeping it alive.
            var lastAttemptedSession: WeakReference<SpeechSession>? = null
            // A release is a new distinct value, so collectLatest cancels the pumping block of the
            // preceding press; the release block itself returns at once.
            keyEvents
                .filter { it.isPushToTalk }
                .distinctUntilChanged()
                .map { it.isPressed }
                .onEach { event ->
                    logger.debug { "Key event: $event" }
                }
                .collectLatest pressCollector@{ pressed ->
                    if (!pressed) return@pressCollector
                    try {
                        // Read before the reference is replaced, so this is the earlier session,
                        // or null if none exists or it was collected.
                        val index = lastAttemptedSession?.get()
                        // 16,000 samples per second at 2 bytes each gives 32,000 bytes per second.
                        val audioConfig =
                            AudioFormat(
                                sampleRate = 16_000,
                                bitsPerSample = 16,
                                channelCount = 1,
                                audioEncoding = AudioEncoding.LINEAR16,
                                byteOrder = ByteOrder.LITTLE_ENDIAN,
                                localizationContext = localizationContextFlow.value.locale,
                            )
                        val session = core().create(audioConfig)
                        lastAttemptedSession = WeakReference(session)
                        // Transcription is set before the checks, so sessions that fail right away
                        // are still marked.
                        if (transcriptionModeUseCase.transcriptionModeState.value) {
                            session.transcript()
                        }
                        if (!hasMicrophonePermission.value) {
                            session.fail(MicrophoneUseNotPermittedException())
                            return@pressCollector
                        }
                        if (!core().connectionState.value.isSpaceContextAvailable()) {
                            session.fail(ClientNotConnectedException())
                            return@pressCollector
                        }
                        try {
                            val stream =
                                try {
                                    // One retry after reinitializing the adapter; a second failure
                                    // reaches the catch below and fails the session.
                                    openStream()
                                } catch (t: Throwable) {
                                    logger.warn(t) { "Failed to initially open stream" }
                                    adapter.initialize().also { println("initialized again") }
                                    openStream()
                                }
                            try {
                                stream.start()
                                session.open()
                                _isListening.update { true }
                                // The earlier session is interrupted only after the new one has
                                // opened.
                                index?.fail(InterruptedException())
                                while (isActive) {
                                    stream.apply {
                                        if (readAvailable > 0) {
                                            // At most 1,600 samples (100 ms) per read; with 2,000
                                            // available, 1,600 are read now and 400 on the next
                                            // pass.
                                            val readBuffSize = minOf(1_600, readAvailable)
                                            val readBuff = ShortArray(readBuffSize)
                                            read(readBuff, readBuff.size)
                                            // Each sample becomes two bytes, so a full chunk sends
                                            // 3,200 bytes.
                                            val bytes = readBuff.toLittleEndianByteArray()
                                            session.send(bytes)
                                        }
                                    }
                                    // Suspends briefly so the loop yields and cancellation on
                                    // release is noticed here.
                                    delay(1)
                                }
                            } finally {
                                _isListening.update { false }
                                // Each step is wrapped so a failing stop still lets close run and
                                // the original exception propagates.
                                runCatching { stream.stop() }
                                runCatching { stream.close() }
                            }
                        } catch (t: Throwable) {
                            // Cancellation on release also lands here; failing in a new coroutine
                            // lets the call run although this one is cancelled.
                            scope.launch { session.fail(t) }
                        }
                    } catch (t: Throwable) {
                        // Errors before streaming, such as from create, are only logged.
                        logger.error("Unexpected error", t)
                    }
                }
        }
    }

    private fun openStream(): Stream {
        val streamParameters =
            checkNotNull(adapter.streamParameters) {
                "Stream parameters == null"
            }
        // The 1,600-sample buffer matches the largest read chunk.
        val stream = adapter.openStream(streamParameters, 1_600)
        return stream
    }

    override fun isListening(): Flow<Boolean> = _isListening.asStateFlow()

    /**
     * Stops both collectors; the scope cannot be restarted afterwards.
     */
    internal fun cancel() {
        scope.cancel()
    }
}
