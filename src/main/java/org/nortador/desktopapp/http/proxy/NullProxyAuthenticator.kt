package org.nortador.desktopapp.http.proxy

import okhttp3.Authenticator
import okhttp3.Interceptor

/**
 * hasProxy() is false, so httpClientProxyConfig never sets a proxy and never reads the throwing
 * members. Any detected proxy is therefore ignored.
 */
class NullProxyAuthenticator : ProxyAuthenticator {
    /**
     * Returns false since this implementation does not support proxy authentication.
     */
    override fun hasProxy(): Boolean = false

    /**
     * Always throws [IllegalStateException] since this implementation does not support proxy authentication.
     *
     * @throws IllegalStateException Proxy is not available
     */
    override val proxyAuthenticator: Authenticator
        get() = throw IllegalStateException("proxy is not available")

    /**
     * Always throws [IllegalStateException] since this implementation does not support proxy authentication.
     *
     * @throws IllegalStateException Proxy is not available
     */
    override val authenticationCacheInterceptor: Interceptor
        get() = throw IllegalStateException("proxy is not available")
}
