/*
 * Contract for proxy authentication: a presence check, an OkHttp authenticator and a cache
 * interceptor.
 */
package org.nortador.desktopapp.http.proxy

import okhttp3.Authenticator
import okhttp3.Interceptor

interface ProxyAuthenticator {
    fun hasProxy(): Boolean

    val proxyAuthenticator: Authenticator

    val authenticationCacheInterceptor: Interceptor
}
