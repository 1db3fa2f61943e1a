/*
 * Manages the desktop client's core connection, agent focus data and key handling across login,
 * logout and switch events. At construction it starts a coroutine that combines chat focus with
 * annotation overlay visibility and sends two context messages to the agent repository on each
 * change. It then starts the key event processor and sets whether restricted keys are allowed from
 * the stored access token. On login it sets up services, derives an auth id from the token,
 * connects the core client with a bearer-header request builder, restarts the error watcher and
 * sends a login action. Logout undoes these steps in roughly reverse order.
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
    internal val coreClient: ClientCore,
    internal val agentRepository: AgentRepository,
    private val chatState: ChatState,
    private val annotationsOverlayState: AnnotationsOverlayState,
    internal val config: StageConfig,
    private val shortcutService: ShortcutService,
    private val localizationService: LocalizationService,
    private val transcriptionService: TranscriptionService,
    internal val refreshToken: () -> Unit
) : InternalStateHandler {
    /**
     * Runs the focus-combining coroutine and the error watcher on the Default dispatcher, off the
     * caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    internal val log = KotlinLogging.logger {}
    /**
     * Holds the one running error watcher so that a later login can cancel it before starting
     * another. It is null until the first login.
     */
    private var watchErrorJob: Job? = null

    init {
        scope.launch {
            // combine first emits once both flows have a value, then again whenever either
            // changes. For example, chat focused with the overlay visible gives chat focus false
            // and annotations focus true, so the two agents never both report focus.
            chatState.focused.combine(
                annotationsOverlayState.isVisible()
            ) { chatFocused, annotationsVisible ->
                Pair(chatFocused, annotationsVisible)
            }.collect { (chatFocused, annotationsVisible) ->
                val chatMessage = object : ContextMessage {
                    override val name: String = "DesktopChatAgent"
                    override val version: String = "1.0.0"
                    override val focus: Boolean = chatFocused && !annotationsVisible
                }

                val annotationsMessage = object : ContextMessage {
                    override val name: String = "DesktopAnnotationsAgent"
                    override val version: String = "1.0.0"
                    override val focus: Boolean = annotationsVisible
                }

                agentRepository.updateAgentData(listOf(annotationsMessage, chatMessage))
            }
        }

        // The processor is started first, and then restricted keys are allowed or blocked; a
        // missing access token counts as no valid license.
        startKeyEventProcessor()
        val accessToken = tokenDataDao.get().accessToken
        handleKeyEventProcessor(accessToken != null && accessToken.getHasValidLicense())
    }

    override suspend fun onLoggedIn(loginData: TokenData) {
        localizationService.setLocale()
        shortcutService.onRefresh()
        transcriptionService.start()
        handleKeyEventProcessor(loginData.accessToken.getHasValidLicense())
        authProvider.updateAuthId(loginData.accessToken.buildAuthId())
        coreClient.connect(loginData.accessToken.getRequestBuilder())
        // cancelAndJoin waits for the previous watcher to finish, so a repeated login never leaves
        // two watchers running.
        watchErrorJob?.cancelAndJoin()
        watchErrorJob = scope.launch {
            // The handler passes itself to watchError, and the job runs until it is cancelled on
            // the next login or on logout.
            coreClient.watchError(this@CoreSDKStateHandler)
        }
        internalBrowserAgent.handleInternalAction(
            buildLoginAction(persistentConfigDao.get().productType.getOrDefault())
        )
    }

    override suspend fun onLoggedOut() {
        // The logout action is sent first, before the error watcher is cancelled and the core
        // client disconnects.
        internalBrowserAgent.handleInternalAction(
            buildLogoutAction(persistentConfigDao.get().productType.getOrDefault())
        )
        watchErrorJob?.cancelAndJoin()
        coreClient.disconnect()
        transcriptionService.stop()
        authProvider.removeAuthId()
        // Passing false blocks restricted keys until a later login whose token has a valid
        // license.
        handleKeyEventProcessor(false)
        shortcutService.onLogout()
    }

    /**
     * License validity maps directly to whether restricted keys are allowed.
     */
    private fun handleKeyEventProcessor(isValidLicense: Boolean) {
        setKeyEventProcessorRestrictedKeysAllowed(isValidLicense)
    }

    // Builds the request customizer that authorizes cloud requests with the given access token
    private fun String.getRequestBuilder(): suspend (RequestBuilder) -> Unit {
        // The returned suspend lambda captures the token and adds the same header on each request
        // it customizes. For example, token "abc" gives "Bearer abc".
        val accessToken = this
        return { builder ->
            builder.header("Authorization", "Bearer $accessToken")
        }
    }

    /**
     * Key processing is stopped here and restarted in afterSwitch, so the two calls are meant to
     * come in pairs around a switch.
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
     * Joins the token's subject and origin token id with a double hyphen. For example, subject
     * "u1" and id "t9" give "u1--t9".
     */
    private fun String.buildAuthId(): String {
        JWTToken(this).let {
            return "${it.getSubject()}--${it.getOriginTokenId()}"
        }
    }

    companion object {
        const val PERMISSION_AGENT_PREFIX = "https://nortador.org/auth/agents"
    }
}
