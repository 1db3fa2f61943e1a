/*
 * Builds a reusable Ktor client setup that decodes JSON leniently, throws on non-success status
 * codes, logs traffic and records metrics.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

internal fun httpClientConfig(currentTimeout: Long): HttpClientConfig<*>.() -> Unit = {
    expectSuccess = true
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    install(Logging)
    install(HttpTimeout) {
        // The same millisecond value bounds socket inactivity, the whole request and connecting.
        socketTimeoutMillis = currentTimeout
        requestTimeoutMillis = currentTimeout
        connectTimeoutMillis = currentTimeout
    }
    install(KtorClientMicrometerMetrics)
}
