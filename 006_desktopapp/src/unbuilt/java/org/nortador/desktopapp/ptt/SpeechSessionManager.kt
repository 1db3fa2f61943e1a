/*
 * Turns mic-button presses into streaming speech sessions. Each press creates a session in the
 * core, opens an audio stream from the adapter and pushes 16 kHz mono PCM frames to the session
 * and the listener. A release cancels the press's block through collectLatest, which triggers a
 * 500 ms drain, stream teardown and a silence check over the frame counters. A separate collector
 * re-initializes the adapter whenever the dongle reports connected. All work runs in one scope,
 * single-threaded by default, so the counters and the filtering flag are shared across presses
 * without locks.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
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
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

class SpeechSessionManager(
    private val core: () -> PrimaryClientCore,
    private val keyEvents: Flow<KeyEvent>,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val adapter: AudioStreamAdapter,
    private val isDongleConnected: StateFlow<Boolean>,
    private val hasMicrophonePermission: StateFlow<Boolean>,
    private val observeTranscriptionModeUseCase: ObserveTranscriptionModeUseCase,
    private val remoteConfig: RemoteConfig,
    private val listenerLocator: SpeechListenerLocator,
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession")),
) : ObserveListeningUseCase {

    private val _isListening = MutableStateFlow(value = false)
    override val isListening: Flow<Boolean>
        get() = _isListening.asStateFlow()

    /**
     * This holds the startup value only. It is re-read at each stream start, so streamFrame and
     * updateEmptyFrameMetrics use the value read for the current press.
     */
    private var enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false

    init {
        // collectLatest cancels a still-running initialize if the connection state changes again;
        // initialize runs only when the state becomes true.
        scope.launch {
            isDongleConnected.collectLatest { connected ->
                if (connected && isActive) {
                    adapter.initialize()
                }
            }
        }

        scope.launch {
            // The weak reference lets a later press fail the previous session without keeping a
            // finished session alive.
            var last: WeakReference<SpeechSession>? = null

            // A release emits false, so collectLatest cancels the running press block; that
            // cancellation is what ends the streaming loop.
            keyEvents
                .filter { it.isMicButton }
                .distinctUntilChanged()
                .map { it.isPressed }
                .onEach { isPressed -> logger.debug { "Mic button pressed: $isPressed" } }
                .collectLatest f@{ isPressed ->
                    if (!isPressed) {
                        listenerLocator.get().onUnPressed()
                        return@f
                    }

                    try {
                        val previous = last?.get()
                        // These values match streamFrame, which writes 16-bit samples as
                        // little-endian bytes. A 1600-frame read is 100 ms at 16000 Hz.
                        val audioConfig = AudioFormat(
                            sampleRate = 16000,
                            sampleSizeInBits = 16,
                            channels = 1,
                            encoding = AudioEncoding.LINEAR16,
                            byteOrder = ByteOrder.LITTLE_ENDIAN,
                            locale = localizationContextFlow.value.locale
                        )
                        val session = core().create(audioConfig).also { last = WeakReference(it) }
                        if (observeTranscriptionModeUseCase.isInTranscriptionMode()) {
                            session.transcript()
                        }

                        // Failing here affects only the new session: the previous one keeps
                        // running and isListening is not set.
                        if (!hasMicrophonePermission.value) {
                            session.fail(MicrophoneUseNotPermittedException())
                            return@f
                        }

                        if (!core().connectionState.value.isSpaceContextAvailable()) {
                            session.fail(ClientNotConnectedException())
                            return@f
                        }

                        try {
                            // On a first failure, the adapter is re-initialized and the open is
                            // retried once. A second failure propagates to the catch below, which
                            // fails the session.
                            val stream = try {
                                openStream()
                            } catch (t: Throwable) {
                                logger.warn(t) { "Failed to initially open stream" }
                                adapter.initialize()
                                logger.warn { "Initialized again" }
                                openStream()
                            }

                            try {
                                // The flag is refreshed before streaming so filtering and the
                                // zero-frame rule stay consistent for the whole press.
                                enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false

                                stream.start()
                                session.open()

                                _isListening.update { true }

                                // A newer press supersedes the previous session
                                previous?.fail(InterruptedException())

                                // These counters are fields rather than locals so that
                                // throwOnEmptyFrameMetrics can read them in the finally block.
                                totalFrames = 0
                                zeroFrames = 0

                                try {
                                    // This loop has no normal exit. It ends when the delay inside
                                    // streamFrame throws on cancellation, either from a release or
                                    // from a newer press.
                                    while (isActive) {
                                        streamFrame(stream, session)
                                    }
                                } catch (ex: Throwable) {
                                    logger.debug { "Mic button released, starting the countdown to drain any remaining audio" }
                                    val releasedAt = TimeSource.Monotonic.markNow()
                                    // Keep streaming briefly so audio already buffered is not lost
                                    withContext(NonCancellable) {
                                        while (TimeSource.Monotonic.markNow() - releasedAt < 500.milliseconds) {
                                            streamFrame(stream, session)
                                        }
                                    }
                                    throw ex
                                }
                            } finally {
                                // Stop and close are wrapped separately so a failing stop still
                                // lets close run. A SilenceDetectedException from the check
                                // replaces the in-flight cancellation, so it reaches the catch
                                // below as an error and the session is failed rather than closed.
                                _isListening.update { false }
                                runCatching {
                                    stream.stop()
                                }
                                runCatching {
                                    stream.close()
                                }
                                throwOnEmptyFrameMetrics()
                            }
                        } catch (t: Throwable) {
                            // The cleanup is launched anew because the current coroutine is
                            // cancelled. Cancellation closes the session quietly, while any other
                            // error fails the session and reports onError.
                            scope.launch {
                                if (t is CancellationException) {
                                    runCatching {
                                        session.close()
                                        listenerLocator.get().onCancelled()
                                    }
                                } else {
                                    session.fail(throwable = t)
                                    listenerLocator.get().onError()
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // This catches errors from session creation, the mode call and the early
                        // checks.
                        listenerLocator.get().onError()
                        logger.error("Unexpected error", t)
                    }

                }
        }
    }

    private fun openStream(): Stream {
        // Parameters are only available after adapter.initialize. A null raises
        // IllegalStateException, which the retry path handles by initializing again.
        val params = checkNotNull(value = adapter.streamParameters) {
            "Stream parameters == null"
        }
        return adapter.openStream(params, frames = 1600)
    }

    private suspend fun streamFrame(stream: Stream, session: SpeechSession) {
        // Each call reads at most 1600 samples; for example, with 2400 available, 1600 are read
        // now and 800 on the next call. The delay(1) yields and serves as the loop's cancellation
        // point.
        if (stream.readAvailable > 0) {
            val available = minOf(1600, stream.readAvailable)
            val data = ShortArray(available)
                .apply { stream.read(this, available) }
                .cleanBuffer(enableRcuAudioFiltering)
                .also(::updateEmptyFrameMetrics)
                .toLittleEndianByteArray()
            session.send(data)
            listenerLocator.get().onAudioReceived(data = data)
        }
        delay(1)
    }

    private var totalFrames = 0
    private var zeroFrames = 0

    /**
     * Without filtering, a frame counts as empty when every sample is zero. With filtering, it
     * counts only when the cleaned buffer is exactly one zero sample.
     */
    private fun updateEmptyFrameMetrics(buffer: ShortArray) {
        totalFrames++
        if (!enableRcuAudioFiltering) {
            if (!buffer.any { it != 0.toShort() }) {
                zeroFrames++
            }
        } else {
            if (buffer.size == 1 && buffer.first() == 0.toShort()) {
                zeroFrames++
            }
        }
    }

    private fun throwOnEmptyFrameMetrics() {
        // Fewer than 10 frames skips the check. For example, 20 total with 18 zero gives 18 >=
        // 18.0 and throws, while 10 zero gives 10 >= 10 and only warns.
        if (totalFrames < 10) {
            return
        }
        val reason: String

        if (zeroFrames == totalFrames) {
            reason = "Detected a total silence in the recorded audio"
            logger.error { reason }
            throw SilenceDetectedException(reason)
        } else if (zeroFrames >= totalFrames * 0.9) {
            reason = "Detected that more than 90% of the audio frames of the recorded audio are silence"
            logger.error { reason }
            throw SilenceDetectedException(reason)
        } else if (zeroFrames >= totalFrames / 2) {
            reason = "Detected that more than 50% of the audio frames of the recorded audio are silence"
            logger.warn { reason }
        }
    }

    /**
     * This cancels both collectors and any pending cleanup launches. The scope cannot start new
     * work afterwards.
     */
    internal fun cancel() {
        scope.cancel()
    }
}
