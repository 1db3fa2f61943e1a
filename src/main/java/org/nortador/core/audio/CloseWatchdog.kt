package org.nortador.core.audio

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fails the session if the stream is left open for too long.
 */
internal class CloseWatchdog(private val impl: SpeechSessionImpl) {
  suspend fun run() {
    impl.log.info("Starting close watchdog ...")

    // Cancelling this coroutine during the delay skips the failure.
    delay(SpeechSessionImpl.OPEN_TIME_LIMIT)

    // Failure runs as a new coroutine in the service scope.
    impl.spaceContextService.launch {
      impl.fail(UnsupportedOperationException("Stream was not explicitly closed after ${SpeechSessionImpl.OPEN_TIME_LIMIT}"))
    }
  }
}
