/*
 * Classifies an expiration time by how many seconds remain between now and that time. Each public
 * check turns epoch seconds into an Instant if needed, then applies its own threshold to the
 * remaining seconds. Access tokens get a refresh window of twice the auth worker schedule, and log
 * credentials get one schedule.
 */
package org.nortador.desktopapp.http

import java.time.Duration
import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.nortador.desktopapp.config.StageConfig

class InstantHelper(config: StageConfig) {
    /**
     * The schedule is read as minutes, so a schedule of 5 gives 300 seconds, doubled to 600.
     */
    private val intervalToRefreshAccessToken: Long =
        2 * config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds
    private val intervalToRefreshLogCredentials: Long =
        config.applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeSeconds

    fun accessTokenNeedsRefresh(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { seconds ->
            seconds <= intervalToRefreshAccessToken
        }

    fun accessTokenIsInvalid(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { seconds ->
            seconds <= 0
        }

    fun logCredentialsNeedsRefresh(tokenExpiration: Instant): Boolean =
        processTokenExpiration(tokenExpiration) { seconds ->
            seconds <= intervalToRefreshLogCredentials
        }

    /**
     * A token is usable only with more than 60 seconds left.
     */
    fun tokenIsUsable(tokenExpiration: Long): Boolean =
        processTokenExpiration(tokenExpiration) { seconds ->
            seconds > 1.toDuration(DurationUnit.MINUTES).inWholeSeconds
        }

    private fun processTokenExpiration(tokenExpiration: Long, check: (Long) -> Boolean): Boolean {
        val instant = Instant.ofEpochSecond(tokenExpiration)
        return processTokenExpiration(instant, check)
    }

    private fun processTokenExpiration(tokenInstant: Instant, check: (Long) -> Boolean): Boolean {
        val now = Instant.now()
        // This is negative once the expiration has passed, so the seconds <= 0 check means the
        // time has already expired.
        val intervalInSeconds = Duration.between(now, tokenInstant).seconds

        return check(intervalInSeconds)
    }
}
