/*
 * Decides whether tokens or log credentials expire soon by measuring the seconds from now until an
 * expiry instant and comparing that gap to thresholds derived from the auth worker schedule, given
 * in minutes. Epoch-second inputs are converted to Instant first, so both overloads share one
 * comparison.
 */
package org.nortador.desktopapp.http

import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig

internal class InstantHelper(config: StageConfig) {

    /**
     * With a 5-minute schedule this is 600 seconds, twice the 300-second log-credential threshold.
     */
    private val intervalToRefreshAccessToken =
        config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds * 2

    private val intervalToRefreshLogCredentials =
        config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds

    fun accessTokenNeedsRefresh(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { interval -> interval <= intervalToRefreshAccessToken }

    fun logCredentialsNeedsRefresh(tokenExpiration: Instant): Boolean =
        processTokenExpiration(tokenExpiration) { interval -> interval <= intervalToRefreshLogCredentials }

    /**
     * A token is usable only while more than 60 seconds remain; an expired token gives a negative
     * gap and fails.
     */
    fun tokenIsUsable(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { interval -> interval > 1.toDuration(DurationUnit.MINUTES).inWholeSeconds }

    private fun processTokenExpiration(tokenExpiration: Long, check: (Long) -> Boolean): Boolean {
        val instant = Instant.ofEpochSecond(tokenExpiration)
        return processTokenExpiration(instant, check)
    }

    private fun processTokenExpiration(tokenInstant: Instant, check: (Long) -> Boolean): Boolean {
        val now = Instant.now()
        val intervalInSeconds = java.time.Duration.between(now, tokenInstant).seconds
        return check(intervalInSeconds)
    }
}
