/*
 * Handles a key press by streaming microphone audio into a new speech session until launchScope
 * stops being active; releases are ignored. The new session is failed at once if the microphone is
 * not permitted or the client is not connected. Opening the stream is retried once after
 * reinitializing the adapter. Session failures are reported through failOrClose on the manager's
 * scope, and the stream is always stopped and closed before the handler returns.
 */
package org.nortador.desktopapp.ptt

import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.nortador.core.audio.SpeechSession
import org.nortador.core.isSpaceContextAvailable

internal suspend fun SpeechSessionManager.handlePressChange(isPressed: Boolean, last: Ref.ObjectRef<WeakReference<SpeechSession>?>, launchScope: CoroutineScope) {
    if (!isPressed) {
        return
    }

    try {
        // Read before last is overwritten; the weak reference may already be cleared, giving null.
        val temp = last.element?.get()
        val session = core().create(audioConfig)

        // Recorded so that the next press can interrupt this session.
        last.element = WeakReference(session)
        if (!hasMicrophonePermission.value) {
            session.fail(MicrophoneUseNotPermittedException())
            return
        }
        if (!isSpaceContextAvailable(core().connectionState.value)) {
            session.fail(ClientNotConnectedException())
            return
        }

        val stream = runCatching { openStream() }
            .recoverCatching {
                // Reinitialize the adapter once and retry opening the stream
                logger.warn(it) { "Failed to open audio stream, reinitializing adapter" }
                adapter.initialize()
                println("initialized again")
                openStream()
            }
            .onFailure {
                scope.launch { session.failOrClose(it) }
                // A non-local return that exits handlePressChange.
                return
            }
            .getOrThrow()

        runCatching {
            stream.start()
            session.open()
            _isListening.update { true }
            // The previous session is failed only after the new one is open.
            temp?.fail(InterruptedException()) // Fail any previous session that was interrupted
            while (launchScope.isActive) {
                if (stream.readAvailable > 0) {
                    // With 4000 samples available, passes read 1600, then 1600, then 800.
                    val size = min(1600, stream.readAvailable)
                    val buffer = ShortArray(size)
                    stream.read(buffer, buffer.size)
                    session.send(buffer.toLittleEndianByteArray())
                }
                // Suspends briefly so the loop does not spin and cancellation is observed.
                delay(1L)
            }
        }.onFailure {
            stopListening(stream)
            scope.launch { session.failOrClose(it) }
            return
        }
        stopListening(stream)
    } catch (t: Throwable) {
        logger.error("Unexpected error", t)
    }
}

@Throws(IllegalStateException::class)
private fun SpeechSessionManager.openStream(): Stream {
    val streamParameters = adapter.streamParameters ?: throw IllegalStateException("Stream parameters == null")
    return adapter.openStream(streamParameters, 1600)
}

private fun SpeechSessionManager.stopListening(stream: Stream) {
    // Each call is wrapped separately, so close still runs even if stop throws.
    _isListening.update { false }
    runCatching { stream.stop() }
    runCatching { stream.close() }
}
