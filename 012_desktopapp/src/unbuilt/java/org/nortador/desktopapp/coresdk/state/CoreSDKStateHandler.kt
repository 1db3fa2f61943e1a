/*
 * Keeps the core SDK's clients in step with the desktop app's login state and focus state. At
 * construction it starts publishing agent focus records built from chat, annotations and timer
 * state, starts the key event processor and sets restricted keys from the stored token's license.
 * `onLoggedIn` sets the locale, shortcuts, transcription, auth id, core connection, error watcher
 * and browser login action. `onLoggedOut` undoes these in roughly reverse order. `beforeSwitch`
 * and `afterSwitch` stop and restart key processing.
 */
package org.nortador.desktopapp.coresdk.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.nortador.core.ClientCore
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.JWTToken
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.extendedtimers.ExtendedTimersState
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.AnnotationsOverlayState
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
    private val agentRepository: AgentRepository,
    private val chatState: ChatState,
    private val annotationsOverlayState: AnnotationsOverlayState,
    private val extendedTimersState: ExtendedTimersState,
    private val config: StageConfig,
    private val shortcutService: ShortcutService,
    private val localizationService: LocalizationService,
    private val transcriptionService: TranscriptionService,
    private val refreshToken: () -> Unit
) : InternalStateHandler {

    companion object {
        const val PERMISSION_AGENT_PREFIX = "https://vendor.example/auth/agents"
    }

    /**
     * Every coroutine this handler launches runs in this scope on the Default dispatcher,
     * including the focus publisher and the core error watcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    private val log = KotlinLogging.logger {}

    /**
     * Holds the collector of `coreClient.errors` from the latest login; it stays null until the
     * first `onLoggedIn`.
     */
    private var watchErrorJob: Job? = null

    init {
        // Publish the focus state of the desktop agents whenever chat, annotations or timer state changes
        scope.launch {
            // `combine` emits only after all three flows have produced a value, then again
            // whenever any one changes. For example, chat focused, annotations visible and no
            // timer ringing gives chat focus false, annotations focus true and timer focus false.
            combine(chatState.focused, annotationsOverlayState.isVisible, extendedTimersState.timerRinging) { chatFocused, annotationsVisible, timerRinging ->
                Triple(chatFocused, annotationsVisible, timerRinging)
            }.collect { (chatFocused, annotationsVisible, timerRinging) ->
                val chatAgent = object : ContextMessage {
                    override val name = "DesktopChatAgent"
                    override val version = "1.0.0"
                    override val focus = chatFocused && !annotationsVisible
                }

                val annotationsAgent = object : ContextMessage {
                    override val name = "DesktopAnnotationsAgent"
                    override val version = "1.0.0"
                    override val focus = annotationsVisible && !timerRinging
                }

                val extendedTimerAgent = object : ContextMessage {
                    override val name = "OriginTimer"
                    override val version = "1.3.0"
                    override val focus = timerRinging
                }

                // Each emission sends all three agent records together, in the order annotations,
                // chat, timer.
                agentRepository.updateAgentData(
                    listOf(
                        annotationsAgent,
                        chatAgent,
                        extendedTimerAgent
                    )
                )
            }
        }
        startKeyEventProcessor()
        // Reads the license from the stored token. A null access token counts as unlicensed, so
        // restricted keys stay disallowed until a login says otherwise.
        handleKeyEventProcessor(tokenDataDao.get().accessToken?.hasValidLicense ?: false)
    }

    /**
     * Runs after a login or token refresh. The license flag and auth id both come from the new
     * access token.
     */
    override suspend fun onLoggedIn(loginData: TokenData) {
        localizationService.setLocale()
        shortcutService.onRefresh()
        transcriptionService.start()
        handleKeyEventProcessor(loginData.accessToken.hasValidLicense)

        // AUTH CLIENT
        authProvider.updateAuthId(buildAuthId(loginData.accessToken))

        // CORE CLIENT
        coreClient.connect(getRequestBuilder(loginData.accessToken))
        // The previous watcher is cancelled and awaited before a new one starts. Without this,
        // repeated logins would leave several collectors, each calling `refreshToken` on the same
        // error.
        watchErrorJob?.cancelAndJoin()
        watchErrorJob = scope.launch {
            // Every error is logged and triggers the `refreshToken` callback. Collection goes on
            // until the job is cancelled on the next login or on logout.
            coreClient.errors.collect { error ->
                log.warn { "Core client error: $error" }
                refreshToken()
            }
        }

        // BROWSER AGENT
        internalBrowserAgent.handleInternalAction(buildLoginAction(getOrDefault(persistentConfigDao.get().productType)))
    }

    /**
     * Sends the browser logout action first, while the product type is read from persistent config
     * as on login.
     */
    override suspend fun onLoggedOut() {
        // BROWSER AGENT
        internalBrowserAgent.handleInternalAction(buildLogoutAction(getOrDefault(persistentConfigDao.get().productType)))

        // CORE CLIENT
        watchErrorJob?.cancelAndJoin()
        // The error watcher is cancelled before disconnecting, so errors emitted during disconnect
        // no longer call `refreshToken`.
        coreClient.disconnect()
        transcriptionService.stop()

        // AUTH CLIENT
        authProvider.removeAuthId()

        // MISC
        handleKeyEventProcessor(false)
        shortcutService.onLogout()
    }

    /**
     * Maps the license flag straight to whether the key event processor allows restricted keys.
     */
    private fun handleKeyEventProcessor(isValidLicense: Boolean) {
        setKeyEventProcessorRestrictedKeysAllowed(isValidLicense)
    }

    /**
     * Returns a builder block rather than headers, so `coreClient.connect` applies the Bearer
     * authorization header to each request it builds.
     */
    private fun getRequestBuilder(accessToken: String): suspend RequestBuilder.() -> Unit = {
        header("Authorization", "Bearer $accessToken")
    }

    /**
     * Key processing is paused for the duration of a switch and resumed by `afterSwitch`.
     */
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
     * Joins the token's subject and origin token id with a double hyphen, so subject "u1" and id
     * "t9" give "u1--t9".
     */
    private fun buildAuthId(accessToken: String): String {
        val token = JWTToken(accessToken)
        return "${token.subject}--${token.originTokenId}"
    }
}
