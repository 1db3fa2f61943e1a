/*
 * Ties the session lifecycle to the core connection, auth id, transcription, shortcuts and the key
 * event processor. Login sets these up in order: restricted keys follow the token's license flag,
 * the core client connects with a request builder derived from the access token, and a watcher
 * calls the refresh callback when a connection attempt is rejected as forbidden. Logout undoes the
 * same steps and always disallows restricted keys. The switch hooks stop the key processor before
 * a switch and restart it afterwards.
 */
package org.nortador.desktopapp.coresdk.state

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.core.ClientCore
import org.nortador.core.Connecting
import org.nortador.core.cloudclient.FailureResponse
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.InternalStateHandler
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.getOrDefault

class CoreSDKStateHandler(
    private val internalBrowserAgent: InternalBrowserAgent,
    private val authProvider: AuthProvider,
    private val keyEventProcessor: KeyEventProcessor,
    private val persistentConfigDao: PersistentConfigDao,
    tokenDataDao: TokenDataDao,
    private val coreClient: ClientCore,
    private val config: StageConfig,
    private val shortcutService: ShortcutService,
    private val localizationService: LocalizationService,
    private val transcriptionService: TranscriptionService,
    private val refreshToken: () -> Unit,
) : InternalStateHandler {

    /**
     * Hosts the connection-state watcher; the scope belongs to this handler rather than to the
     * caller of onLoggedIn.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    private val log = KotlinLogging.logger {}
    /**
     * Kept so a later login or logout can cancel the running watcher before replacing or dropping
     * it.
     */
    private var watchErrorJob: Job? = null

    companion object {
        const val PERMISSION_AGENT_PREFIX = "https://nortador.org/auth/agents"
        const val ORGANIZATION_PREFIX = "https://nortador.org/identity/organization/"
    }

    init {
        startKeyEventProcessor()
        // Uses the stored access token's license flag when a token exists, otherwise the cached
        // flag, so restricted keys are set correctly before any login event arrives.
        with(tokenDataDao.get()) {
            handleKeyEventProcessor(accessToken?.hasValidLicense ?: hasValidLicenseCached)
        }
    }

    override suspend fun onLoggedIn(loginData: TokenData) {
        localizationService.setLocale()
        shortcutService.onRefresh()
        transcriptionService.start()
        loginData.accessToken.hasValidLicense.let { hasValidLicense ->
            handleKeyEventProcessor(hasValidLicense)
        }
        authProvider.updateAuthId(loginData.accessToken.buildAuthId())
        coreClient.connect(loginData.accessToken.getRequestBuilder())
        // Cancelling and joining the old watcher first keeps repeated logins from leaving two
        // collectors that would each call refreshToken.
        watchErrorJob?.cancelAndJoin()
        // Request a token refresh whenever the connection is rejected as forbidden.
        watchErrorJob = scope.launch {
            // Non-Connecting states map to null, and distinctUntilChanged runs before
            // filterNotNull, so states Connecting(A), Connected, Connecting(A) give A, null, A and
            // cause A is handled twice.
            coreClient.connectionState.map { state ->
                (state as? Connecting)?.cause
            }.distinctUntilChanged().filterNotNull().collect { event ->
                val response = (event as? FailureResponse)?.response
                // Only an HTTP 403 triggers a refresh; other codes and causes that are not a
                // FailureResponse are ignored.
                if (response?.code == HttpStatusCode.Forbidden.value) {
                    log.info {"Core SDK failed to connect with response: $event, requesting token refresh"}
                    refreshToken.invoke()
                }
            }
        }

        // The product type falls back to its default through getOrDefault when none is stored.
        buildLoginAction(persistentConfigDao.get().productType.getOrDefault()).let {
            internalBrowserAgent.handleInternalAction(it)
        }
    }

    override suspend fun onLoggedOut() {
        buildLogoutAction(persistentConfigDao.get().productType.getOrDefault()).let {
            internalBrowserAgent.handleInternalAction(it)
        }
        // The watcher stops before disconnect so no refresh can be requested while the connection
        // is torn down.
        watchErrorJob?.cancelAndJoin()
        coreClient.disconnect()
        transcriptionService.stop()
        authProvider.removeAuthId()
        handleKeyEventProcessor(isValidLicense = false)
        shortcutService.onLogout()
    }

    private fun handleKeyEventProcessor(isValidLicense: Boolean) {
        setKeyEventProcessorRestrictedKeysAllowed(isValidLicense)
    }

    /**
     * Builds the connection's request setup from this token string and the stage config.
     */
    private fun String.getRequestBuilder(): suspend (RequestBuilder) -> Unit =
        requestBuilder(this, config)

    override suspend fun beforeSwitch() {
        stopKeyEventProcessor()
    }

    override suspend fun afterSwitch() {
        startKeyEventProcessor()
    }

    private fun startKeyEventProcessor() {
        keyEventProcessor.start()
    }

    private fun stopKeyEventProcessor() {
        keyEventProcessor.stop()
    }

    private fun setKeyEventProcessorRestrictedKeysAllowed(restrictedKeysAllowed: Boolean) {
        keyEventProcessor.setRestrictedKeysAllowed(restrictedKeysAllowed)
    }

    /**
     * Joins subject and origin token id with two dashes, e.g. subject "u1" and origin id "t9" give
     * "u1--t9".
     */
    private fun String.buildAuthId() =
        with(JWTToken(this)) { "${subject}--${originTokenId}" }
}
