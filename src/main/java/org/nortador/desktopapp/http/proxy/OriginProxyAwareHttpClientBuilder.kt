/*
 * Hands out an OkHttpClient that is reused until the proxy detected for the cloud URL changes.
 * Each getClient call detects the proxy again and compares the result with the configuration the
 * current client was built for. If they differ, a new client is built and both fields are replaced
 * together. Every client built here logs full bodies with credential and cookie headers redacted,
 * and sends pings every 10 seconds. When a proxy is present, the client routes through it and may
 * add proxy authentication.
 */
package org.nortador.desktopapp.http.proxy

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.nortador.core.cloudclient.ProxyAwareHttpClientBuilder
import org.nortador.desktopapp.config.StageConfig
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

class OriginProxyAwareHttpClientBuilder(
    private val config: StageConfig,
    private val getProxyConfiguration: GetProxyConfiguration,
    private val proxyAuthenticator: ProxyAuthenticator,
) : ProxyAwareHttpClientBuilder {
    private var currentOkHttpClient: OkHttpClient? = null
    private var currentHttpProxyConfiguration: GetProxyConfiguration.HttpProxyConfiguration? = null

    override fun getClient(): OkHttpClient {
        return getClientRecreatingIfRequired()
    }

    private fun getClientRecreatingIfRequired(): OkHttpClient {
        val proxyConfiguration = getProxyConfiguration.detectProxyForUrl(config.environmentConfig.cloudUrl)

        // Rebuilds on the first call, or when detection returns a configuration unequal to the
        // cached one; a switch between a proxy and null (no proxy) counts as a change.
        if (currentOkHttpClient == null || proxyConfiguration != currentHttpProxyConfiguration) {
            currentOkHttpClient = proxyAwareOkHttpClient(proxyConfiguration)
            currentHttpProxyConfiguration = proxyConfiguration
        }

        // The not-null assertion holds because the branch above assigns the client whenever it was
        // null.
        return currentOkHttpClient!!
    }

    fun proxyAwareOkHttpClient(proxyConfiguration: GetProxyConfiguration.HttpProxyConfiguration?): OkHttpClient {
        val builder = OkHttpClient.Builder()

        val loggingInterceptor = HttpLoggingInterceptor()

        // BODY level logs headers as well as bodies, so the redactions below keep credentials and
        // cookies out of the logs.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        loggingInterceptor.redactHeader("Authorization")
        loggingInterceptor.redactHeader("Proxy-Authorization")
        loggingInterceptor.redactHeader("Cookie")
        loggingInterceptor.redactHeader("Set-Cookie")
        builder.addInterceptor(loggingInterceptor)

        builder.pingInterval(10, TimeUnit.SECONDS)

        if (proxyConfiguration != null) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyConfiguration.host, proxyConfiguration.port)))

            // Authentication is attached only when a proxy was detected and the authenticator also
            // reports one.
            if (proxyAuthenticator.hasProxy()) {
                builder.proxyAuthenticator(proxyAuthenticator.proxyAuthenticator)
                builder.addNetworkInterceptor(proxyAuthenticator.authenticationCacheInterceptor)
            }
        }

        return builder.build()
    }
}
