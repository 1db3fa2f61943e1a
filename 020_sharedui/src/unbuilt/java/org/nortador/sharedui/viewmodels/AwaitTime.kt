package org.nortador.sharedui.viewmodels

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Suspend function type that waits until a given instant, checking once per second.
 */
interface AwaitTime : suspend (Instant) -> Unit {
    override suspend fun invoke(time: Instant) {
        // Returns at once for past instants, and may wake up to a second late.
        while (Instant.now() < time) {
            delay(1000)
        }
    }
}
