/*
 * Initializes the audio adapter when the client connects and terminates it when the client
 * disconnects. Initialization runs under runWithRetry and is timed and logged. Cancellation is
 * rethrown so the calling coroutine still stops. Any other failure is only logged.
 */
package org.nortador.desktopapp.ptt

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import org.nortador.common.RetryParams
import org.nortador.common.runWithRetry

internal suspend fun SpeechSessionManager.handleConnectionChange(isConnected: Boolean, scope: CoroutineScope) {
    if (isConnected) {
        logger.info { "Client connected, initializing audio adapter" }
        try {
            val (_, time) = measureTimedValue {
                val params = RetryParams(1.seconds, 1.seconds, maxRetries = 15)
                runWithRetry(params) {
                    adapter.initialize()
                    // A null device throws here, so an attempt without a device counts as a
                    // failure for runWithRetry.
                    requireNotNull(adapter.device)
                }
            }
            logger.info {
                "Audio adapter initialized in $time"
            }
        } catch (e: CancellationException) {
            // Rethrown so the Throwable catch below cannot swallow coroutine cancellation.
            throw e
        } catch (t: Throwable) {
            logger.error(t) { "Failed to initialize audio adapter" }
        }
    } else {
        logger.info { "Client disconnected, terminating audio adapter" }
        // Failures from terminate are discarded.
        scope.runCatching { adapter.terminate() }
    }
}
