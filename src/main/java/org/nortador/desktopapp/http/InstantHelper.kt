/*
 * Judges access-token timing from an expiration given in epoch seconds. Each public check converts
 * it to an Instant, measures the seconds left from now, and applies its own threshold to that
 * interval.
 */
package org.nortador.desktopapp.http

import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig

class InstantHelper(config: StageConfig) {
    /**
     * The refresh window is twice the auth worker schedule; a 5-minute schedule gives 300 × 2 =
     * 600 seconds.
     */
    private val intervalToRefreshAccessToken: Long =
        config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds * 2

    fun accessTokenNeedsRefresh(tokenExpiration: Long): Boolean {
        return processTokenExpiration(tokenExpiration) { intervalInSeconds ->
            intervalInSeconds <= intervalToRefreshAccessToken
        }
    }

    fun accessTokenIsInvalid(tokenExpiration: Long): Boolean {
        // Invalid once zero or fewer seconds remain.
        return processTokenExpiration(tokenExpiration) { it <= 0 }
    }

    fun tokenIsUsable(tokenExpiration: Long): Boolean {
        // Usable only while more than 60 seconds remain.
        return processTokenExpiration(tokenExpiration) { it > 1.toDuration(DurationUnit.MINUTES).inWholeSeconds }
    }

    private fun processTokenExpiration(
        tokenExpiration: Long,
        check: (intervalInSeconds: Long) -> Boolean,
    ): Boolean {
        val tokenInstant = Instant.ofEpochSecond(tokenExpiration)
        return processTokenExpiration(tokenInstant, check)
    }

    private fun processTokenExpiration(
        tokenInstant: Instant,
        check: (intervalInSeconds: Long) -> Boolean,
    ): Boolean {
        val now = Instant.now()
        // This is positive while the expiration lies ahead and negative once it has passed.
        val intervalInSeconds = java.time.Duration.between(now, tokenInstant).seconds
        return check(intervalInSeconds)
    }
}
