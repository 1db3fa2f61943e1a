/*
 * Links the app's login state to the core SDK connection, the auth id and the key event processor.
 * On construction it starts mirroring chat focus into agent data, starts the key processor and
 * sets restricted keys from any stored access token. onLoggedIn refreshes shortcuts, sets the auth
 * id, connects the core client with a bearer header and restarts a watcher on connection failures;
 * onLoggedOut undoes these steps in reverse. beforeSwitch and afterSwitch stop and restart the key
 * processor around a switch.
 */
package org.nortador.desktopapp.coresdk.state

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.collect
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
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.ContextMessage
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildLoginAction
import org.nortador.desktopapp.coresdk.agent.buildLogoutAction
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.TokenData
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.ShortcutService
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
  val coreClient: ClientCore,
  val agentRepository: AgentRepository,
  private val chatState: ChatState,
  val config: StageConfig,
  private val shortcutService: ShortcutService,
  val refreshToken: () -> Unit,
) : InternalStateHandler {

  /**
   * Jobs launched here are not tied to any single login; the focus collector started in init runs
   * for the handler's lifetime.
   */
  private val scope = CoroutineScope(context = Dispatchers.Default)
  val log: KLogger = KotlinLogging.logger {}

  /**
   * Holds the current connection-failure watcher, so each login can cancel the one before it and
   * logout can cancel the last.
   */
  private var watchErrorJob: Job? = null

  init {
    // When internal conversation state changes, update core sdk
    scope.launch {
      // Each focus value emitted replaces the agent data with one context message that carries it.
      chatState.focused.collect { focused ->
        agentRepository.updateAgentData(
          listOf(object : ContextMessage {
            override val name = "DesktopChatAgent"
            override val version = "1.0.0"
            override val focus = focused
          }),
        )
      }
    }

    // Setup initial key event processing state
    startKeyEventProcessor()

    // With no stored access token, restricted keys are disallowed; otherwise the license check on
    // that token decides.
    tokenDataDao.get().accessToken?.let {
      handleKeyEventProcessor(getHasValidLicense(it))
    } ?: handleKeyEventProcessor(false)
  }

  override suspend fun onLoggedIn(loginData: TokenData) {
    shortcutService.onRefresh()
    handleKeyEventProcessor(getHasValidLicense(loginData.accessToken))

    val authId = buildAuthId(loginData.accessToken)

    authProvider.updateAuthId(authId)
    coreClient.connect(getRequestBuilder(loginData.accessToken))

    // Waits for the old watcher to finish before starting a new one, so repeated logins never
    // leave two collectors both calling refreshToken.
    watchErrorJob?.cancelAndJoin()

    // Only Connecting states with a cause reach collect. A FailureResponse with code 403 triggers
    // a token refresh, and other HTTP codes are ignored. Any cause without a code increments the
    // error metric. Because distinctUntilChanged runs before filterNotNull, a non-Connecting state
    // between two equal causes lets that cause be handled again.
    watchErrorJob = scope.launch {
      coreClient
        .connectionState
        .map { it as? Connecting }
        .map { it?.cause }
        .distinctUntilChanged()
        .filterNotNull()
        .collect { throwable ->
          val httpStatus = (throwable as? FailureResponse)?.response?.code
          if (httpStatus != null) {
            if (httpStatus == HttpStatusCode.Forbidden.value) {
              // Token is expired/invalid, refresh
              log.info { "Core SDK failed to connect with response: $throwable, requesting token refresh" }
              refreshToken()
            }
          } else {
            Metric.instance().counterIncrement(MetricName.HTTP_ERROR_CLOUD_CLIENT_CONNECTION)
          }
        }
    }
    internalBrowserAgent.handleInternalAction(
      buildLoginAction(persistentConfigDao.get().productType.getOrDefault()),
    )
  }

  /**
   * The watcher is cancelled before disconnect, so it does not act on states emitted during
   * teardown.
   */
  override suspend fun onLoggedOut() {
    internalBrowserAgent.handleInternalAction(
      buildLogoutAction(persistentConfigDao.get().productType.getOrDefault()),
    )
    watchErrorJob?.cancelAndJoin()
    coreClient.disconnect()
    authProvider.removeAuthId()
    handleKeyEventProcessor(false)
    shortcutService.onLogout()
  }

  private fun handleKeyEventProcessor(isValidLicense: Boolean) {
    setKeyEventProcessorRestrictedKeysAllowed(isValidLicense)
  }

  /**
   * Returns a lambda that the core client applies to its RequestBuilder; the token is captured
   * when getRequestBuilder is called.
   */
  private fun getRequestBuilder(accessToken: String): suspend RequestBuilder.() -> Unit = {
    addHeader("authorization", "Bearer $accessToken")
    url(config.environmentConfig.cloudUrl)
  }

  override suspend fun beforeSwitch() = stopKeyEventProcessor()

  override suspend fun afterSwitch() = startKeyEventProcessor()

  private fun startKeyEventProcessor() {
    keyEventProcessor.start()
  }

  private fun stopKeyEventProcessor() {
    keyEventProcessor.stop()
  }

  private fun setKeyEventProcessorRestrictedKeysAllowed(allowed: Boolean) {
    keyEventProcessor.setRestrictedKeysAllowed(allowed)
  }

  /**
   * Joins the two token claims with a double hyphen, e.g. subject "u1" and originTokenId "t9" give
   * "u1--t9".
   */
  private fun buildAuthId(accessToken: String) = JWTToken(accessToken).run {
    val subject = subject
    val originTokenId = originTokenId
    "$subject--$originTokenId"
  }

  companion object {
    const val PERMISSION_AGENT_PREFIX = "https://nortador.org/auth/agents"
  }
}
