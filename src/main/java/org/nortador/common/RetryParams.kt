/*
 * Holds the settings for exponential retry backoff, validated on construction so a bad retry count
 * or factor fails at creation.
 */
package org.nortador.common

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

data class RetryParams(
    val initial: Duration,
    val max: Duration,
    val maxRetries: Long? = null, // if null, then retries forever
    val factor: Double = 2.0,
) {
    companion object {
        /**
         * Waits start at 2 s and double, so three retries wait 2, 4 and 8 s.
         */
        val DEFAULT = RetryParams(2.seconds, 15.minutes, maxRetries = 3L, 2.0)
    }

    init {
        check(maxRetries == null || maxRetries > 0) {"max retries must be null or > 0, actual: $maxRetries"}
        check(factor >= 1.0) { "factor must be greater than 1.0,  actual: $factor" }
    }
}
