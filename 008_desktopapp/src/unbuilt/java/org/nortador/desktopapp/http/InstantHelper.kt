/*
 * Decides from a token's expiry, given as epoch seconds or an Instant, whether it is still usable
 * or due for refresh, by measuring whole seconds from now to expiry and comparing them to
 * thresholds derived from the auth worker schedule in minutes.
 */
package org.nortador.desktopapp.http

import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig

class InstantHelper(config: StageConfig) {

    /**
     * Twice the schedule in seconds, e.g. a 5-minute schedule gives 600.
     */
    private val intervalToRefreshAccessToken = 2L * config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds
    /**
     * One schedule interval, e.g. 300 seconds for 5 minutes.
     */
    private val intervalToRefreshLogCredentials = config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds

    fun accessTokenNeedsRefresh(tokenExpiration: Long) = processTokenExpiration(tokenExpiration) { it <= intervalToRefreshAccessToken }

    fun logCredentialsNeedsRefresh(tokenExpiration: Instant) = processTokenExpiration(tokenExpiration) { it <= intervalToRefreshLogCredentials }

    /**
     * Under one whole second left counts as unusable.
     */
    fun tokenIsUsable(tokenExpiration: Long) = processTokenExpiration(tokenExpiration) { it > 0 }

    private fun processTokenExpiration(tokenExpiration: Long, check: (Long) -> Boolean): Boolean {
        val instant = Instant.ofEpochSecond(tokenExpiration)
        return processTokenExpiration(instant, check)
    }

    // Passes the seconds remaining until the token expires (negative once expired) to the check
    private fun processTokenExpiration(tokenInstant: Instant, check: (Long) -> Boolean): Boolean {
        val now = Instant.now()
        val intervalInSeconds = java.time.Duration.between(now, tokenInstant).seconds

        return check(intervalInSeconds)
    }
}
