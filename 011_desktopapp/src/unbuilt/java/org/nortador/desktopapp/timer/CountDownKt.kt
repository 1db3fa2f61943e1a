/*
 * Emits the remaining time as a coroutine flow countdown, and adds a nanosecond-based Duration
 * remainder operator.
 */
@file:JvmName("CountDownKt")

package org.nortador.desktopapp.timer

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

fun countDown(
    total: Duration,
    interval: Duration,
    elapsed: () -> Duration = { System.nanoTime().toDuration(DurationUnit.NANOSECONDS) }
) = flow {

    // A partial last interval counts as a step: total 10s and interval 3s give 4 steps emitting
    // 10s, 7s, 4s and 1s, then 0.
    val totalSteps = ceil(total / interval).toInt()

    val start = elapsed()

    val timeToStop = start + total

    for (currentStep in 0 until totalSteps) {

        emit(total - interval * currentStep)

        // Each wait targets an absolute deadline measured from start, so collector time does not
        // accumulate drift. The last step waits until start plus total.
        val remaining = when (currentStep == totalSteps - 1) {
            true -> timeToStop
            else -> (interval * (currentStep + 1)) + start
        } -
            elapsed()

        // The deadline may already have passed, so a negative wait is clamped to zero.
        delay(remaining.coerceAtLeast(Duration.ZERO))
    }

    emit(Duration.ZERO)
}

operator fun Duration.rem(other: Duration) = (inWholeNanoseconds % other.inWholeNanoseconds).toDuration(DurationUnit.NANOSECONDS)
