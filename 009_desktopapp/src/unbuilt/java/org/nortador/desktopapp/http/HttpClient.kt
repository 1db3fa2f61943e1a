package org.nortador.desktopapp.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.http
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import mu.KotlinLogging

/**
 * With expectSuccess set, non-2xx responses throw rather than returning.
 */
fun httpClientConfig(
    currentTimeout: Long,
    getProxyConfiguration: GetProxyConfiguration
): (HttpClientConfig<*>) -> Unit = {
    it.expectSuccess = true

    it.install(ContentNegotiation) {
        // Unknown response fields are ignored instead of failing decoding.
        json(Json { ignoreUnknownKeys = true })
    }

    it.install(Logging)

    it.install(HttpTimeout) {
        // The same value bounds socket, whole-request and connect time.
        socketTimeoutMillis = currentTimeout
        requestTimeoutMillis = currentTimeout
        connectTimeoutMillis = currentTimeout
    }

    it.install(KtorClientMicrometerMetrics)

    getProxyConfiguration.detectProxyForUrl("https://*.vendor.example")?.let { configuration ->
        val log = KotlinLogging.logger {}
        log.debug { "Configuring HttpClient proxy with host: ${configuration.host} port: ${configuration.port}" }

        // The proxy is only set when detection returns a configuration; otherwise the engine keeps
        // its default.
        it.engine {
            proxy = ProxyBuilder.http("http://${configuration.host}:${configuration.port}/")
        }
    }
}
