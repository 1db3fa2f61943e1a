/*
 * Emits Unit at once and then about each second to whoever collects the built flow, from a job
 * launched in the factory's scope. Starting a new collection cancels the job of the one before it.
 */
package org.nortador.timers.domain

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TickerFactory(
    private val scope: CoroutineScope,
) {
    private var tickerJob: Job? = null
    fun buildTicker(): Flow<Unit> = channelFlow {
        tickerJob?.cancel()
        // The ticking job lives in the factory's scope and emits into this flow's channel
        val job = scope.launch {
            while (isActive) {
                send(Unit)
                delay(1.seconds)
            }
        }
        tickerJob = job
        // Stops the ticking job once collection of this flow ends.
        awaitClose {
            job.cancel()
        }
    }
}
