/*
 * Waits for the first final transcript carrying this session's requestId and stores its text,
 * stamped with impl.now, as a successful result. If none arrives within impl.resultTimeout, the
 * session is failed with a TimeoutException instead.
 */
package org.nortador.core.audio

import java.util.concurrent.TimeoutException
import kotlin.time.TimedValue
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.nortador.core.finalTranscripts

/**
 * Fails session if final transcript is not received within [SpeechSessionImpl.resultTimeout].
 */
internal class ResultWatchdog(private val impl: SpeechSessionImpl) {
  suspend fun run() {
    impl.log.info("Starting result watchdog ...")

    try {
      withTimeout(impl.resultTimeout) {
        // The requestId filter stops transcripts for other requests on the shared stream from
        // completing this session.
        val timedResult = impl.spaceContextService.transcriptionStream.filter { it.requestId == impl.requestId }.finalTranscripts().first().let {
          TimedValue(it.text, impl.now)
        }

        impl.log.info("Final transcript received")
        impl.update { it.copy(result = Result.success(timedResult)) }
      }
    } catch (e: TimeoutCancellationException) {
      // fail is launched on spaceContextService, so run returns without waiting for it to finish.
      impl.spaceContextService.launch {
        impl.fail(TimeoutException("Failed to receive final transcript after ${impl.resultTimeout}"))
      }
    }
  }
}
