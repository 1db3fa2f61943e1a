/*
 * Builds a Ktor client configuration block. Non-success responses are treated as failures, JSON is
 * decoded with kotlinx serialization, and calls are logged. One timeout bounds connect, socket and
 * whole request, and proxy settings come from the given configuration and authenticator.
 */
package org.nortador.desktopapp.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.ProxyAuthenticator
import org.nortador.desktopapp.http.proxy.httpClientProxyConfig

fun httpClientConfig(
    currentTimeout: Long,
    getProxyConfiguration: GetProxyConfiguration?,
    proxyAuthenticator: ProxyAuthenticator,
): (HttpClientConfig<*>) -> Unit = {
    it.expectSuccess = true

    it.install(ContentNegotiation) {
        // Response fields missing from the target class are skipped instead of failing decoding.
        json(Json { ignoreUnknownKeys = true })
    }

    it.install(Logging)

    it.install(HttpTimeout) {
        socketTimeoutMillis = currentTimeout
        requestTimeoutMillis = currentTimeout
        connectTimeoutMillis = currentTimeout
    }

    it.httpClientProxyConfig(getProxyConfiguration, proxyAuthenticator)
}
