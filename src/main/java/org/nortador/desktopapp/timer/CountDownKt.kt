/*
 * Emits remaining time at fixed intervals and then zero. Each wait is measured from the start
 * time, so lateness does not pile up.
 */
package org.nortador.desktopapp.timer

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun countDown(
    total: Duration,
    interval: Duration,
    elapsed: () -> Duration = { System.nanoTime().toDuration(DurationUnit.NANOSECONDS) }
): Flow<Duration> = flow {
    // Rounds up: a total of 10s with an interval of 3s gives 4 steps emitting 10s, 7s, 4s and 1s,
    // and the last wait runs to the deadline.
    val steps = ceil(total / interval).toInt()
    val start = elapsed()
    val deadline = start + total

    for (i in 0 until steps) {
        emit(total - interval * i)
        val next = if (i == steps - 1) {
            deadline - elapsed()
        } else {
            start + interval * (i + 1) - elapsed()
        }

        // When running late, a negative wait becomes zero so the next value comes at once.
        delay(next.coerceAtLeast(Duration.ZERO))
    }
    emit(Duration.ZERO)
}

// remainder (%) for kotlin.time
operator fun Duration.rem(other: Duration): Duration =
    (inWholeNanoseconds % other.inWholeNanoseconds).toDuration(DurationUnit.NANOSECONDS)
