package org.nortador.desktopapp.http

import io.github.bucket4j.Bandwidth
import io.github.bucket4j.Bucket
import io.ktor.server.plugins.ratelimit.RateLimiter
import java.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Limits how often the browser extension opens the websocket: at most 10 connections at once,
 * refilled at 10 a minute. A refused connection reports the current browser state to the status
 * diagnostics.
 */
class BrowserWebSocketRateLimiter(
    private val browserConnectionState: BrowserConnectionState,
    private val statusDiagnosticEvents: StatusDiagnosticEvents,
) : RateLimiter {
    private val bucket = Bucket.builder()
        .addLimit(Bandwidth.builder().capacity(CAPACITY).refillGreedy(CAPACITY, Duration.ofMinutes(1)).build())
        .build()

    override suspend fun tryConsume(tokens: Int): RateLimiter.State {
        val probe = bucket.tryConsumeAndReturnRemaining(tokens.toLong())
        if (probe.isConsumed) {
            return RateLimiter.State.Available(
                probe.remainingTokens.toInt(),
                CAPACITY.toInt(),
                System.currentTimeMillis() + probe.nanosToWaitForReset / 1_000_000
            )
        }
        statusDiagnosticEvents.browserConnected(browserConnectionState.connectionState.value)
        return RateLimiter.State.Exhausted(probe.nanosToWaitForRefill.nanoseconds)
    }

    private companion object {
        const val CAPACITY = 10L
    }
}
