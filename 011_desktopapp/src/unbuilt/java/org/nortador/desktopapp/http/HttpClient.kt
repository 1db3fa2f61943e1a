/*
 * Builds a reusable Ktor client setup from one timeout value. Each client built with it throws on
 * non-2xx replies, decodes JSON, logs traffic, applies the same time limit to every phase and
 * installs KtorClientMicrometerMetrics.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

fun httpClientConfig(currentTimeout: Long): (HttpClientConfig<*>) -> Unit = { clientConfig ->
    clientConfig.expectSuccess = true

    clientConfig.install(ContentNegotiation) {
        json(
            Json {
                // Lets replies carry fields the target classes do not declare without decoding
                // failing.
                ignoreUnknownKeys = true
            }
        )
    }

    clientConfig.install(Logging)
    clientConfig.install(HttpTimeout) {
        // One millisecond value bounds socket idle time, the whole request and connecting alike.
        socketTimeoutMillis = currentTimeout
        requestTimeoutMillis = currentTimeout
        connectTimeoutMillis = currentTimeout
    }

    clientConfig.install(KtorClientMicrometerMetrics)

}
