/*
 * Ktor client configuration that applies the detected proxy, if any, to the engine. Detection
 * always uses a fixed wildcard URL. A proxy is configured only when detection finds one and the
 * authenticator's hasProxy is true, so NullProxyAuthenticator leaves the client connecting
 * directly.
 */
package org.nortador.desktopapp.http.proxy

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.http
import io.ktor.client.engine.okhttp.OkHttpConfig
import mu.KotlinLogging

private val logger = KotlinLogging.logger("HttpClientProxyConfig")

fun HttpClientConfig<*>.httpClientProxyConfig(
    getProxyConfiguration: GetProxyConfiguration?,
    proxyAuthenticator: ProxyAuthenticator
) {
    // A null GetProxyConfiguration skips detection, which leaves no proxy configured.
    val httpProxyConfiguration = getProxyConfiguration?.detectProxyForUrl("https://*.service.example")

    // The hasProxy check guards the accesses below, because NullProxyAuthenticator's properties
    // throw IllegalStateException.
    if (httpProxyConfiguration != null && proxyAuthenticator.hasProxy()) {
        logger.debug {
            "Configuring HttpClient proxy with host: ${httpProxyConfiguration.host} " +
                "port: ${httpProxyConfiguration.port}"
        }

        engine {
            proxy = ProxyBuilder.http(
                "http://${httpProxyConfiguration.host}:${
                    httpProxyConfiguration.port
                }/"
            )

            // Authentication and redirect settings exist only on OkHttp. For any other engine,
            // only the proxy address is applied.
            if (this is OkHttpConfig) {
                config {
                    followRedirects(true)
                    proxyAuthenticator(proxyAuthenticator.proxyAuthenticator)
                    addNetworkInterceptor(proxyAuthenticator.authenticationCacheInterceptor)
                }
            } else {
                // Non-OkHttp engine, e.g. in tests
                logger.warn { "Engine is not OkHttp. This is fine for tests, but not for production." }
            }
        }
    }
}
