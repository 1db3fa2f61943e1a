/*
 * Builds a new OkHttp-backed Ktor client on every getClient call, applying the caller's timeout
 * and proxy settings taken from the injected configuration and authenticator.
 */
package org.nortador.desktopapp.checker.providers

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.httpClientProxyConfig
import org.nortador.desktopapp.http.proxy.ProxyAuthenticator
import org.nortador.diagnostics.network.HttpClientBuilder

class OriginHttpClientBuilder(
    private val getProxyConfiguration: GetProxyConfiguration,
    private val proxyAuthenticator: ProxyAuthenticator
) : HttpClientBuilder {
    override fun getClient(timeoutMs: Long): HttpClient {
        return proxyAwareHttpClient(timeoutMs)
    }

    private fun proxyAwareHttpClient(timeoutMs: Long) = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = timeoutMs
            // One timeout bounds both the whole request and connection setup, so 5000 caps each at
            // five seconds.
            connectTimeoutMillis = timeoutMs
        }
        httpClientProxyConfig(getProxyConfiguration, proxyAuthenticator)
    }
}
