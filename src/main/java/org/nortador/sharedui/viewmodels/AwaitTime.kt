package org.nortador.sharedui.viewmodels

import java.time.Instant

import kotlinx.coroutines.delay

interface AwaitTime : suspend (Instant) -> Unit {

    // Suspends until the given instant, checking once per second.
    override suspend operator fun invoke(time: Instant) {
        // Returns at once for a past instant, and may return up to a second late.
        while (Instant.now() < time) {
            delay(1000)
        }
    }
}
