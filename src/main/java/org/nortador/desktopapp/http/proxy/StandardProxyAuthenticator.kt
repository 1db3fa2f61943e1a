/*
 * Authenticates against one HTTP proxy using digest or basic credentials stored under that proxy's
 * address. On construction it reads the stored credentials and registers digest and basic
 * authenticators on a dispatching authenticator. If no credentials are stored, none are
 * registered. A coroutine replaces both authenticators each time the stored-credentials flow
 * emits. When the dispatcher invokes its update handler, the stored entry is cleared and new
 * credentials are requested.
 */
package org.nortador.desktopapp.http.proxy

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DefaultProxyCacheKeyProvider
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mu.KotlinLogging
import okhttp3.Authenticator
import okhttp3.Interceptor
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import java.util.concurrent.ConcurrentHashMap

class StandardProxyAuthenticator(
    internal val httpProxyConfiguration: GetProxyConfiguration.HttpProxyConfiguration,
    internal val proxyCredentialsDataDao: ProxyCredentialsDataDao?,
    private val scope: CoroutineScope?,
) : ProxyAuthenticator {

    /** Cache of CachingAuthenticators to use. */
    private val authCache: MutableMap<String, CachingAuthenticator> = ConcurrentHashMap()

    private val logger = KotlinLogging.logger {}

    /**
     * Built once at construction. With no DAO or no stored entry, the builder only receives the
     * update handler.
     */
    internal val authenticator = DynamicDispatchingAuthenticator.Builder().let {
        val proxyAddress = proxyCredentialsDataDao?.buildProxyAddress(
            httpProxyConfiguration.host, httpProxyConfiguration.port
        )

        val proxyCredentialsData = proxyAddress?.let {
            proxyCredentialsDataDao?.get(it)
        }
        if (proxyCredentialsData != null) {
            val crds = Credentials(
                proxyCredentialsData.proxyUser,
                proxyCredentialsData.proxyPassword
            )
            val basicAuthenticator = BasicAuthenticator(
                crds)
            val digestAuthenticator = DigestAuthenticator(crds)
            // The names "digest" and "basic" must match the ones passed to updateAuthenticator in
            // init, or later credential changes would not replace these entries.
            it.with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
        }

        it.withCredentialsUpdateHandler {
            // Does nothing when no DAO was given. Otherwise it clears the stored entry before
            // requesting, so stale credentials are not reused.
            proxyCredentialsDataDao?.let { pcdd ->
                val addr = pcdd.buildProxyAddress(httpProxyConfiguration.host, httpProxyConfiguration.port)
                logger.debug { "Clearing and requesting new proxy credentials for $addr" }
                pcdd.clear(addr)
                pcdd.requestCredentials(addr)
            }
        }.build()
    }

    init {
        // Rebuild the authenticators whenever the stored credentials change
        scope?.launch {
            // Without a scope or a DAO no collector runs, and the authenticators keep their
            // construction-time state. collect suspends for as long as the flow emits.
            proxyCredentialsDataDao?.proxyCredentialsData?.collect {
                val proxyAddress = proxyCredentialsDataDao.buildProxyAddress(
                    httpProxyConfiguration.host, httpProxyConfiguration.port
                )

                // If this proxy's address is missing from the emitted map, crds is null and both
                // updates pass null.
                val pcd = it[proxyAddress]

                val crds = pcd?.let { data ->
                    Credentials(data.proxyUser, data.proxyPassword)
                }

                val basicAuthenticator = crds?.let { BasicAuthenticator(it) }
                val digestAuthenticator = crds?.let { DigestAuthenticator(it) }
                authenticator.updateAuthenticator("digest", digestAuthenticator)
                authenticator.updateAuthenticator("basic", basicAuthenticator)
            }
        }
    }

    /**
     * Always true, so the client builder attaches authentication whenever it has a proxy
     * configuration.
     */
    override fun hasProxy() = true

    /**
     * Each access creates a new decorator. All of them share authCache with the interceptor below,
     * so cached authenticators are reused across rebuilt clients.
     */
    override val proxyAuthenticator: Authenticator
        get() = CachingAuthenticatorDecorator(authenticator, authCache)

    override val authenticationCacheInterceptor: Interceptor
        get() = AuthenticationCacheInterceptor(authCache, DefaultProxyCacheKeyProvider())
}
