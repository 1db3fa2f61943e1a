/*
 * Keeps login state in step with OAuth2 tokens: an auth code or a refreshed token is stored, the
 * proxy settings are reapplied, the current InternalStateHandler is told of the login, and the
 * logging service is notified. Logout clears the stored tokens and tells the handler. The handler
 * is taken from the Koin root scope at construction and again in switch, which calls beforeSwitch
 * on the old one and afterSwitch on the new one.
 */
package org.nortador.desktopapp.state

import mu.KotlinLogging
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.coresdk.state.hasValidLicense
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.storage.ProxyCredentialsDataDao
import org.nortador.desktopapp.storage.TokenDataDao

class StateHandler(
    private val auth: OAuth2Helper,
    private val tokenDao: TokenDataDao,
    private val logbackService: LogbackService,
    private val getProxyConfiguration: GetProxyConfiguration,
    private val proxyCredentialsDataDao: ProxyCredentialsDataDao
) {
    private val logger = KotlinLogging.logger { }

    /**
     * Mutable because switch replaces it, so later login and logout calls go to whatever the root
     * scope returns at that time.
     */
    private var internalStateHandler = getKoin().scopeRegistry.rootScope.get<InternalStateHandler>()

    init {
        // Runs during construction, so proxy properties are already set before the first login
        // call.
        autoConfigureProxy()
    }

    suspend fun onAuthCodeReceived(code: String) {
        val data = auth.retrieveDataFromCode(code)
        // The exchanged token goes through the same path as a refresh, so storing, proxy setup and
        // notification are shared.
        onTokenRefreshed(data)

        logger.info { "User logged in" }
    }

    suspend fun onTokenRefreshed(data: TokenData) {
        // An exception from storing propagates, so the proxy setup, handler and logging
        // notification that follow are skipped.
        markAsLoggedInAndStore(data)
        autoConfigureProxy()
        internalStateHandler.onLoggedIn(data)
        notifyLogback()
    }

    suspend fun onLoggedOut() {
        tokenDao.clear()
        internalStateHandler.onLoggedOut()
        logger.info { "User logged out" }
    }

    private fun markAsLoggedInAndStore(data: TokenData) {
        // The license flag is derived from the access token and cached together with the tokens.
        tokenDao.updateTokens(
            accessToken = data.accessToken,
            refreshToken = data.refreshToken,
            idToken = data.idToken,
            hasValidLicenseCached = data.accessToken.hasValidLicense
        )
    }

    fun notifyLogback() {
        // A failure here is logged and swallowed, so a token refresh still completes.
        runCatching {
            logbackService.onTokenRefresh()
        }.onFailure {
            logger.error(it) { "Failure setting AWS credentials: ${it.message}" }
        }
    }

    // Applies the detected system proxy (and any stored credentials for it) as JVM-wide properties
    private fun autoConfigureProxy() {
        val configuration = getProxyConfiguration.detectProxyForUrl("https://*.vendor.example")
        if (configuration != null) {
            System.setProperty("http.proxyHost", configuration.host)
            System.setProperty("http.proxyPort", configuration.port.toString())
            System.setProperty("https.proxyHost", configuration.host)
            System.setProperty("https.proxyPort", configuration.port.toString())
            // Stored credentials are looked up under a key built from the detected host and port.
            val data = proxyCredentialsDataDao.get(proxyCredentialsDataDao.buildProxyAddress(configuration.host, configuration.port))
            if (data != null) {
                // Credentials are set only when both user and password are present; a record
                // missing either sets neither and logs nothing.
                if (data.proxyUser != null && data.proxyPassword != null) {
                    logger.debug { "Configuring AWS proxy with host: ${configuration.host}, port: ${configuration.port}, user: ${data.proxyUser} and password: (not-displayed)" }
                    System.setProperty("http.proxyUser", data.proxyUser)
                    System.setProperty("http.proxyPassword", data.proxyPassword)
                    System.setProperty("https.proxyUser", data.proxyUser)
                    System.setProperty("https.proxyPassword", data.proxyPassword)
                }
            } else {
                logger.debug { "Configuring AWS proxy with host: ${configuration.host}, port: ${configuration.port} and no credentials" }
            }
        }
    }

    suspend fun switch() {
        internalStateHandler.beforeSwitch()
        internalStateHandler = getKoin().scopeRegistry.rootScope.get<InternalStateHandler>()
        internalStateHandler.afterSwitch()
    }
}
