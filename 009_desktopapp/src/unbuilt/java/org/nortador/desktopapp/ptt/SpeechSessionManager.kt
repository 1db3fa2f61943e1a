/*
 * Turns microphone-button presses from a remote into speech sessions. One coroutine initializes
 * the audio adapter while the dongle is connected and terminates it on disconnect. A second maps
 * MIC key events to pressed/released. On each press it creates a session, checks permission and
 * connectivity, opens a stream and pumps frames into the session until a newer key value cancels
 * the block. After each recording, frame counters decide whether the audio was mostly silent,
 * which fails the session. cancel() ends the shared scope and closes a dispatcher that was created
 * by the default argument.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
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
import org.nortador.agent.KeyEventAction
import org.nortador.common.RetryParams
import org.nortador.common.runWithRetry
import org.nortador.core.PrimaryClientCore
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.isSpaceContextAvailable
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

/**
 * core is a supplier invoked on every press. The default scope runs on one dedicated thread and
 * carries the OwnedDispatcher marker.
 */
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
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession") + OwnedDispatcher),
) : ObserveListeningUseCase {
    /**
     * True only from session.open() until the stream is torn down in the finally block.
     */
    private val _isListening = MutableStateFlow(false)
    override fun isListening(): Flow<Boolean> = _isListening.asStateFlow()

    /**
     * The dispatcher is closed only after the scope's job completes, so cancelled coroutines can
     * still finish their non-cancellable drain on it. A caller-supplied scope lacks the marker and
     * keeps its dispatcher.
     */
    internal fun cancel() {
        scope.cancel()
        // A dispatcher created by the default argument is owned here and closed once the scope ends.
        if (scope.coroutineContext[OwnedDispatcher] != null) {
            // The cast yields null for dispatchers that are not executor-backed, in which case
            // nothing is closed.
            val dispatcher = scope.coroutineContext[ContinuationInterceptor] as? ExecutorCoroutineDispatcher
            scope.coroutineContext[Job]?.invokeOnCompletion { dispatcher?.close() }
        }
    }

    /**
     * Marker element whose presence in the scope context means this class created, and must close,
     * the dispatcher.
     */
    private object OwnedDispatcher : CoroutineContext.Element, CoroutineContext.Key<OwnedDispatcher> {
        override val key: CoroutineContext.Key<*> get() = this
    }

    /**
     * Throws IllegalStateException when the adapter has no stream parameters, which the press
     * handler answers with one re-initialization. 1600 equals the per-frame read cap in
     * streamFrame.
     */
    private fun openStream() = adapter.openStream(adapter.streamParameters ?: error("Stream parameters == null"), 1600)

    /**
     * Read at construction and again on every press. It selects the cleanBuffer mode and how empty
     * frames are counted.
     */
    private var enableRcuAudioFiltering: Boolean = false

    /**
     * Reset when each stream starts and judged in throwOnEmptyFrameMetrics when it stops.
     */
    private var totalFrames: Int = 0
    private var zeroFrames: Int = 0

    init {
        enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false
        // Connect the audio adapter to the microphone hardware
        scope.launch {
            // collectLatest cancels a still-running retry loop as soon as the dongle state
            // changes.
            isDongleConnected.collectLatest { isDongleConnected ->
                if (isDongleConnected) {
                    logger.info { "Dongle connected, looking for recording device ..." }
                    try {
                        val (_, time) = measureTimedValue {
                            // checkNotNull throws while no device is found, so the retry repeats
                            // initialization until a device appears or the retries run out.
                            runWithRetry(RetryParams(1.seconds, 1.seconds, 15)) {
                                adapter.initialize()
                                checkNotNull(adapter.device)
                            }
                        }
                        logger.info { "Found recoding device after $time" }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        logger.error(t) { "Failed to find recording device" }
                    }
                } else {
                    logger.info { "Dongle disconnected" }
                    // Errors from terminate are ignored.
                    runCatching {
                        adapter.terminate()
                    }
                }
            }
        }

        scope.launch {
            // A weak reference to the previous session, so a new press can fail it without keeping
            // it alive.
            var last: WeakReference<SpeechSession>? = null
            keyEvents
                .filter { it.keyCode == KeyCode.MIC }
                .distinctUntilChanged()
                .map { keyEvent -> keyEvent.keyAction.let { it == KeyEventAction.Down } }
                .onEach { keyDown ->
                    if (keyDown) {
                        logger.info { "Microphone button pressed" }
                    } else {
                        logger.info { "Microphone button released" }
                    }
                }
                .collectLatest { keyDown ->
                    if (!keyDown) {
                        // The arrival of this release cancelled the press block below, whose
                        // cancellation drives the drain and cleanup. Here the listener is only
                        // notified.
                        listenerLocator.get().onUnPressed()
                        return@collectLatest
                    }
                    try {
                        val temp = last?.get()

                        // The 16 kHz rate matches the 1600-samples-per-100 ms arithmetic in
                        // streamFrame. The locale is sampled once per press.
                        val audioConfig =
                            AudioFormat(
                                16000,
                                16,
                                1,
                                AudioEncoding.LINEAR16,
                                ByteOrder.LITTLE_ENDIAN,
                                localizationContextFlow.value.locale,
                            )
                        // The session is created before the checks, so each rejection is reported
                        // through it.
                        val session = core().create(audioConfig)
                        last = WeakReference(session)
                        if (observeTranscriptionModeUseCase.isInTranscriptionMode()) {
                            session.transcript()
                        }
                        // Permission and connectivity failures return before any stream opens, so
                        // _isListening stays false.
                        if (!hasMicrophonePermission.value) {
                            session.fail(MicrophoneUseNotPermittedException())
                            return@collectLatest
                        }
                        if (!isSpaceContextAvailable(core().connectionState.value)) {
                            session.fail(ClientNotConnectedException())
                            return@collectLatest
                        }
                        try {
                            // On a failed open the adapter is initialized once more and the open
                            // retried. A second failure goes to the outer session-failure catch.
                            val stream = runCatching {
                                openStream()
                            }.getOrElse { cause ->
                                logger.warn(cause) { "Failed to initially open stream" }
                                adapter.initialize()
                                logger.warn { "Initialized again" }
                                openStream()
                            }
                            try {
                                // Re-read so a remote-config change applies from the next press.
                                enableRcuAudioFiltering = remoteConfig.get()?.enableRcuAudioFiltering ?: false
                                stream.start()
                                session.open()
                                _isListening.update { true }
                                // The previous session is failed only after the new stream and
                                // session are open.
                                temp?.fail(InterruptedException())
                                totalFrames = 0
                                zeroFrames = 0
                                try {
                                    // Runs until collectLatest cancels this block, surfacing as a
                                    // CancellationException from delay in streamFrame.
                                    while (isActive) {
                                        streamFrame(stream, session)
                                    }
                                } catch (ex: Throwable) {
                                    logger.debug { "Mic button released, starting the countdown to drain any remaining audio" }
                                    // Keep streaming the remaining audio for 500ms before rethrowing
                                    val micButtonReleaseTimestamp = TimeSource.Monotonic.markNow()
                                    // NonCancellable lets delay in streamFrame keep working while
                                    // the remaining 500 ms of audio are sent. The original
                                    // exception is rethrown afterwards.
                                    withContext(NonCancellable) {
                                        while (TimeSource.Monotonic.markNow() - micButtonReleaseTimestamp < 500.milliseconds) {
                                            streamFrame(stream, session)
                                        }
                                    }
                                    throw ex
                                }
                            } finally {
                                // Runs on every exit. Stop and close errors are ignored. A
                                // SilenceDetectedException thrown here replaces a cancellation, so
                                // the session fails instead of closing.
                                _isListening.update { false }
                                runCatching { stream.stop() }
                                runCatching { stream.close() }
                                throwOnEmptyFrameMetrics()
                            }
                        } catch (t: Throwable) {
                            // A new coroutine is launched because the current one is cancelled.
                            // Cancellation closes the session and reports onCancelled, while any
                            // other error fails it and reports onError.
                            scope.launch {
                                if (t is CancellationException) {
                                    runCatching {
                                        session.close()
                                        listenerLocator.get().onCancelled()
                                    }
                                } else {
                                    session.fail(t)
                                    listenerLocator.get().onError()
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Catches failures before the stream stage, such as creating the session
                        // or reading connection state.
                        listenerLocator.get().onError()
                        logger.error("Unexpected error", t)
                    }
                }
        }
    }

    /**
     * Sends at most one chunk per call and returns after a 1 ms delay even when nothing is
     * available.
     */
    private suspend fun streamFrame(
        stream: Stream,
        session: SpeechSession,
    ) {
        if (stream.readAvailable > 0) {
            // Read up to 100ms of audio (1600 samples at 16 kHz) per frame
            val frames = minOf(100 * 16, stream.readAvailable)
            val buffer = ShortArray(frames)
            stream.read(buffer, frames)
            val filteredBuffer = buffer.cleanBuffer(enableRcuAudioFiltering)
            // Metrics are taken on the filtered buffer, so they reflect what is sent.
            updateEmptyFrameMetrics(filteredBuffer)
            val content = filteredBuffer.toLittleEndianByteArray()
            session.send(content)
            listenerLocator.get().onAudioReceived(content)
        }
        // A short delay lets other coroutines run between reads
        delay(1)
    }

    /**
     * Unfiltered, a frame counts as empty when every sample is zero, including a zero-length
     * frame. Filtered, only a frame that is exactly one zero sample counts; [0, 0] does not.
     */
    private fun updateEmptyFrameMetrics(frame: ShortArray) {
        totalFrames++
        if (!enableRcuAudioFiltering) {
            if (!frame.any { it != 0.toShort() }) {
                zeroFrames++
            }

            return
        }

        if (frame.size == 1 && frame.first() == 0.toShort()) {
            // A single zero sample counts as an empty frame
            zeroFrames++
        }
    }

    /**
     * Recordings under 10 frames are never judged. Example: 20 frames with 18 empty gives 18 >=
     * 18.0, so it throws. With 10 empty, 10 >= 20 / 2 only logs a warning.
     */
    private fun throwOnEmptyFrameMetrics() {
        if (totalFrames < 10) {
            return
        }
        if (zeroFrames == totalFrames) {
            val message = "Detected a total silence in the recorded audio"
            logger.error { message }
            throw SilenceDetectedException(message)
        }
        // Compared as a double, so 11 frames need at least 9.9, meaning 10 empty frames.
        if (zeroFrames >= totalFrames * 0.9) {
            val message = "Detected that more than 90% of the audio frames of the recorded audio are silence"
            logger.error { message }
            throw SilenceDetectedException(message)
        }
        // Integer division: 21 frames give 10, so 10 empty frames already warn.
        if (zeroFrames >= totalFrames / 2) {
            logger.warn { "Detected that more than 50% of the audio frames of the recorded audio are silence" }
        }
    }
}
