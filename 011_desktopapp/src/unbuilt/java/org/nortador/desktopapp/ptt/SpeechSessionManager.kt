/*
 * Turns microphone-button key events into speech sessions on the primary client core and streams
 * 16 kHz mono 16-bit audio into each session while the button is held. One coroutine follows the
 * dongle state and initializes or terminates the audio adapter. A second coroutine opens a session
 * on each press, checks the microphone permission and the connection, and then pumps stream data
 * into the session. A release cancels that pump through collectLatest. Both coroutines live in the
 * given scope, so cancel() ends them.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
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
import org.nortador.agent.KeyEventAction
import org.nortador.common.RetryParams
import org.nortador.common.runWithRetry
import org.nortador.core.PrimaryClientCore
import org.nortador.core.audio.AudioEncoding
import org.nortador.core.audio.AudioFormat
import org.nortador.core.audio.SpeechSession
import org.nortador.core.isSpaceContextAvailable
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase

/**
 * core is a function, so each press reads the current core again. The default scope runs
 * everything on one dedicated thread.
 */
internal class SpeechSessionManager(
    private val core: () -> PrimaryClientCore,
    private val keyEvents: Flow<KeyEvent>,
    private val adapter: AudioStreamAdapter,
    private val isDongleConnected: StateFlow<Boolean>,
    private val hasMicrophonePermission: StateFlow<Boolean>,
    private val scope: CoroutineScope = CoroutineScope(newSingleThreadContext("SpeechSession")),
) : ObserveListeningUseCase {
    /**
     * At 16000 samples/s and 2 bytes per mono sample, this is 32000 bytes/s, so a 1,600-sample
     * chunk holds 100 ms of audio.
     */
    private val audioConfig = AudioFormat(
        sampleRate = 16000,
        bitsPerSample = 16,
        channels = 1,
        encoding = AudioEncoding.LINEAR16,
        byteOrder = ByteOrder.LITTLE_ENDIAN,
        locale = Locale.US.toLanguageTag()
    )
    /**
     * Set true only after the stream has started and the session has opened. The pump's finally
     * block resets it to false.
     */
    private val _isListening = MutableStateFlow(false)

    init {
        // Look for the recording device whenever the dongle gets connected
        scope.launch {
            // collectLatest cancels a retry loop that is still running when a newer dongle state
            // arrives.
            isDongleConnected.collectLatest {
                if (it) {
                    logger.info { "Dongle connected, looking for recording device ..." }
                    try {
                        val (_, time) = measureTimedValue {
                            runWithRetry(RetryParams(1.seconds, 1.seconds, 15L)) {
                                adapter.initialize()
                                // Turns a missing device into a failure, so runWithRetry tries
                                // again instead of succeeding with no device.
                                checkNotNull(adapter.device)
                            }
                        }
                        logger.info { "Found recoding device after $time" }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that collectLatest and the scope can stop
                        // this block, instead of it being logged as a lookup failure.
                        throw e
                    } catch (t: Throwable) {
                        logger.error(t) { "Failed to find recording device" }
                    }
                } else {
                    logger.info { "Dongle disconnected" }
                    // Errors from termination are dropped so the collector keeps watching for the
                    // next connection.
                    runCatching { adapter.terminate() }
                }
            }
        }

        scope.launch {
            // Points to the previous session so a new press can fail it once the new session is
            // open. The reference is weak, so this variable alone does not keep an old session
            // reachable.
            var last: WeakReference<SpeechSession>? = null

            // Consecutive equal events are dropped, so repeats of the same event do not restart
            // the block.
            keyEvents.filter { it.keyCode == KeyCode.MIC }
                .distinctUntilChanged()
                .map {
                    when (it.keyAction) {
                        KeyEventAction.Up -> false
                        KeyEventAction.Down -> true
                    }
                }.onEach {
                    if (it) {
                        logger.info { "Microphone button pressed" }
                    } else {
                        logger.info { "Microphone button released" }
                    }
                }.collectLatest {
                    // A release needs no work here, because collectLatest has already cancelled
                    // the block that was pumping audio.
                    if (!it) {
                        return@collectLatest
                    }
                    try {
                        // The previous session is read before last is replaced, so it can still be
                        // failed later.
                        val temp = last?.get()
                        val session = core().create(audioConfig)
                        last = WeakReference(session)
                        // The session is created before the checks so that a refusal is reported
                        // through the session itself.
                        if (!hasMicrophonePermission.value) {
                            session.fail(MicrophoneUseNotPermittedException())
                            return@collectLatest
                        }

                        if (!isSpaceContextAvailable(core().connectionState.value)) {
                            session.fail(ClientNotConnectedException())
                            return@collectLatest
                        }

                        try {
                            // If the first attempt throws, the adapter is initialized again and
                            // the stream is opened once more. A second failure goes to the outer
                            // catch.
                            val stream = try {
                                openStream()
                            } catch (error: Throwable) {
                                logger.warn(error) { "Failed to initially open stream" }
                                adapter.initialize()
                                println("initialized again")
                                openStream()
                            }

                            // before open stream socket
                            // Audio data should be sent after open stream
                            try {
                                stream.start()
                                session.open()
                                _isListening.update {
                                    true
                                }
                                // The old session is failed only after the new one has opened.
                                temp?.fail(InterruptedException()) // if there's a previous session, cancel it
                                while (isActive) {
                                    if (stream.readAvailable > 0) {
                                        // For example, with 4000 samples available, 1600 are read
                                        // now and the rest on later passes.
                                        val available = minOf(1_600, stream.readAvailable)
                                        val shortData = ShortArray(available)
                                        stream.read(shortData, available)
                                        session.send(shortData.toLittleEndianByteArray())
                                    }
                                    // Acts as a cancellation point, so a release or cancel() ends
                                    // the loop and reaches the finally block.
                                    delay(1)
                                }
                            } finally {
                                _isListening.update { false }
                                runCatching { stream.stop() }
                                runCatching { stream.close() }
                            }
                        } catch (e: Throwable) {
                            // The session is ended in a new coroutine in the scope rather than in
                            // this collector block. Cancellation closes the session; any other
                            // error fails it.
                            scope.launch {
                                when (e) {
                                    is CancellationException -> runCatching { session.close() }
                                    else -> session.fail(e)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Errors from session creation, the checks or failing a session are
                        // logged, and the collector stays active for the next press.
                        logger.error("Unexpected error", t)
                    }
                }
        }
    }

    private fun openStream(): Stream {
        // Missing parameters throw IllegalStateException. The caller treats this like any other
        // failure to open the stream.
        val streamParameters = checkNotNull(adapter.streamParameters) { "Stream parameters == null" }
        return adapter.openStream(streamParameters, 1_600)
    }

    /**
     * Observes the listening state.
     */
    override fun isListening(): Flow<Boolean> {
        return _isListening.asStateFlow()
    }

    /**
     * Closes this session manager and release resources.
     */
    internal fun cancel() {
        // Cancels both collectors. The cancelled pump then runs its finally cleanup.
        scope.cancel()
    }
}
