package org.nortador.common

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * A "delay" that waits on the system time instead of a single coroutine delay().
 *
 * This version of delay shows the passage of time based on clock time, not based on thread execution time.
 */
suspend fun timeAwareDelay(untilTime: Instant ) {
    // Polls the clock every second, so the wait can overrun by up to a second and follows clock
    // changes.
    while(Instant.now() < untilTime) {
        delay(1.seconds)
    }
}

suspend fun timeAwareDelay(delay:Duration) {
    val now = Instant.now()
    // A negative delay becomes zero, so the call returns without waiting.
    val beyond = delay.coerceAtLeast(Duration.ZERO)
    val duration = beyond.toComponents { seconds, nanoseconds -> java.time.Duration.ofSeconds(seconds, nanoseconds.toLong()) }
    val endTime = now.plus(duration)
    timeAwareDelay(endTime)
}
