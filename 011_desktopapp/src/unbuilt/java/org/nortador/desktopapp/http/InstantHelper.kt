package org.nortador.desktopapp.http

import java.time.Duration
import java.time.Instant
import kotlin.time.Duration.Companion.minutes
import org.nortador.desktopapp.config.StageConfig

class InstantHelper(config: StageConfig) {

    // Internal constant used for checking when the access token needs to
    // be refreshed. Twice the amount between checks.
    private val intervalToRefreshAccessToken = 2 * config.applicationConfig.authWorkerSchedule.minutes.inWholeSeconds

    /**
     * Checks if the given token needs to be refreshed
     * @param tokenExpiration The expiration time of the token
     * @return A Boolean indicating whether the token needs to be refreshed.
     */
    fun tokenNeedsRefresh(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { it <= intervalToRefreshAccessToken }

    /**
     * Checks if the given token is usable.
     * @param tokenExpiration The expiration time of the token
     * @return A Boolean indicating whether the token is usable.
     */
    fun tokenIsUsable(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { it > 1.minutes.inWholeSeconds }

    /**
     * Processes the expiration of the given token by comparing it with the current instant.
     * @param tokenExpiration The expiration time of the token
     * @param check A function that takes the interval in seconds as a parameter and
     * returns a Boolean indicating whether the token meets the required condition.
     * @return The result of the given check function.
     */
    private fun processTokenExpiration(
        tokenExpiration: Long,
        check: (Long) -> Boolean
    ): Boolean {
        val now = Instant.now()
        // tokenExpiration is read as epoch seconds, not milliseconds.
        val tokenInstant = Instant.ofEpochSecond(tokenExpiration)
        // This is negative once expiry has passed, so an expired token always needs refresh and is
        // never usable. Example: with a 5-minute authWorkerSchedule the refresh threshold is 600
        // s. A token expiring in 500 s needs refresh but stays usable, since 500 > 60.
        val intervalInSeconds = Duration.between(now, tokenInstant).seconds
        return check(intervalInSeconds)
    }
}
