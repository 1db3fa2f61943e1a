package org.nortador.core.router

import io.github.bucket4j.Bandwidth
import io.github.bucket4j.Bucket
import java.time.Duration
import org.nortador.agent.model.Message

fun interface Router {
    suspend fun route(message: Message)
}

/**
 * At most 20 messages to the cloud at once, refilled at 10 a second.
 */
fun getLimiter(): Bucket = Bucket.builder()
    .addLimit(Bandwidth.builder().capacity(20).refillGreedy(10, Duration.ofSeconds(1)).build())
    .build()
