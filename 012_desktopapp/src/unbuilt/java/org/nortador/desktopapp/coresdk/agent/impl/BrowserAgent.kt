/*
 * Connects the agent router to the browser extension that the logs call CE. Intents go to the
 * first matching message handler. Teacher-portal OPEN_URL actions are rewritten to open a pairing
 * URI. Cloud messages, key presses and internal actions are sent to the browser as JSON through
 * the sender. The context last published by publishContext is shared state. onIntent reads it to
 * decide whether context-dependent handlers may run, and handleKeyEvent reads it to scroll Slides
 * or Drive tabs locally. Context-dependent intents therefore fail until a context entry named NAME
 * has been published.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonPrimitive
import kotlin.properties.Delegates
import mu.KotlinLogging
import mu.withLoggingContext
import net.logstash.logback.marker.Markers
import org.nortador.agent.Action
import org.nortador.agent.Intent
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.Message
import org.nortador.core.webagentrouter.ActionChain
import org.nortador.core.webagentrouter.IntentChain
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.BrowserContext
import org.nortador.desktopapp.coresdk.agent.BrowserInternalContext
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.coresdk.agent.toOutputMessage
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.findIntentHandler
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * The coroutines launched in init and in publishContext run in this scope, which by default runs
 * on Dispatchers.Default.
 */
class BrowserAgent(
    private val sender: BrowserSender,
    private val deviceDataDao: DeviceDataDao,
    private val browserConnectionState: BrowserConnectionState,
    private val messageHandlers: Set<MessageHandler>,
    private val processedOperations: ProcessedOperations,
    private val config: StageConfig,
    private val nortadorServicesClient: NortadorRestServicesClient,
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    private val observeTranscriptionModeUseCase: Lazy<ObserveTranscriptionModeUseCase>,
    private val keyboardService: KeyboardService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : WebAgentRouter(), DesktopAppAgent, InternalBrowserAgent {

    companion object {
        /**
         * publishContext picks this agent's entry out of the deserialized context list by matching
         * this name.
         */
        val NAME = BrowserAgent::class.simpleName!!
        /**
         * Matched as a case-insensitive substring of the active tab's agentName, so "gslidesagent"
         * also matches.
         */
        val GSLIDESAGENT = "GslidesAgent"
        /**
         * Matched as a case-insensitive substring of the active tab's URL.
         */
        val GOOGLE_DRIVE_INFIX = "drive.google"
    }

    /**
     * Holds the raw serialized context from the latest publishContext call and stays null until
     * the first one.
     */
    private val _webAgentRouterContext = MutableStateFlow<String?>(null)
    override val webAgentRouterContext: StateFlow<String?> = _webAgentRouterContext

    private val logger = KotlinLogging.logger { }
    override val agentName = NAME

    /**
     * The initial value is read from deviceDataDao once, at construction, and the observer
     * callback does nothing, so later assignments are not written back here.
     */
    override var agentVersion by Delegates.observable(deviceDataDao.get().browserAgentVersion) {_, _, _ ->}
    /**
     * Each publish replaces this rather than merging into it. It is null before the first publish,
     * or when the published list has no entry named NAME.
     */
    var browserContext: BrowserContext? = null

    /**
     * For these handler types, a missing context renders an error instead of falling back to the
     * empty context.
     */
    private val messageHandlerTypesWhichUsesContext = listOf(
        CloseTabsIntentHandler::class,
        NavigateTabIntentHandler::class,
        ScrollIntentHandler::class
    )

    /**
     * Passed to every other handler when no context has been published, so handlers never receive
     * null.
     */
    private val emptyBrowserContext =
        BrowserContext("", "", BrowserInternalContext(false, false, emptyList()))

    /**
     * The Lazy use case is resolved inside the coroutine. collectLatest cancels the previous block
     * on each new emission, and the block only logs.
     */
    init {
        scope.launch {
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription.collectLatest {
                logger.trace { "Final unprocessed transcription received" }
            }
        }
    }

    private val keyCodesScroll = setOf(KeyCode.UP, KeyCode.DOWN)
    /**
     * There are five managed keys, and only UP and DOWN can be consumed locally by handleKeyEvent.
     */
    private val _keyCodesManaged = keyCodesScroll + setOf(KeyCode.LEFT, KeyCode.RIGHT, KeyCode.BACK)
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _keyCodesManaged

    override suspend fun onIntent(intent: Intent, intentChain: IntentChain) {
        // If no handler matches the intent name, the intent is passed on to the next link in the
        // chain.
        findIntentHandler(messageHandlers, intent.intent)?.let { messageHandler ->
            val localBrowserContext = browserContext
            if (messageHandlerTypesWhichUsesContext.contains(messageHandler::class) && localBrowserContext == null) {
                intentChain.renderError(Strings.BROWSER_AGENT_ERROR_UNAVAILABLE)
                // Returning here also skips the processedOperations record below.
                return
            }
            try {
                messageHandler.handleIntent(intent, intentChain, localBrowserContext ?: emptyBrowserContext)
            } catch (e: Throwable) {
                // runCatching keeps a failure in the metrics call from replacing the handler's
                // exception, which is rethrown so the record below is not reached either.
                runCatching { Metric.instance().recordAgentCounter(MetricName.AGENT_ERROR_INTENT, agentName, agentVersion) }
                throw e
            }
        } ?: intentChain.proceed()

        // This is reached both after a handler finishes and after proceeding when no handler
        // matched.
        processedOperations.record(this@BrowserAgent, intentChain.requestId)
    }

    override suspend fun onAction(action: Action, actionChain: ActionChain) {
        if (isTeacherPortalOpenUrlAction(action)) {
            // Teacher portal links are opened through a pairing URI
            val url = action.params!!["url"]!!.jsonPrimitive.content
            // The URL is swapped for the pairing URI returned by the services client, and the
            // original action does not continue down the chain.
            val pairingUri = nortadorServicesClient.getPairingUri(url)
            dispatchAction(actionChain, buildOpenUrlAction(pairingUri))
            // This path returns before the record below, so only proceeded actions are recorded.
            return
        } else {
            actionChain.proceed()
        }

        processedOperations.record(this, actionChain.requestId)
    }

    /**
     * Uses a prefix match, so any path under teacherPortalBaseUrl counts. Any other action name,
     * or a missing or null url, gives false.
     */
    private fun isTeacherPortalOpenUrlAction(action: Action): Boolean {
        if (action.action == "OPEN_URL") {
            val url = action.params?.get("url")?.jsonPrimitive?.content
            if (url != null && url.startsWith(config.environmentConfig.teacherPortalBaseUrl)) return true
        }
        return false
    }

    override suspend fun receive(message: Message) {
        // The device id is in the logging MDC only while the block runs.
        withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
            val contentForCE = format.encodeToString(message)
            // The raw JSON is attached as a structured log field as well as appearing in the
            // message text.
            logger.info(Markers.appendRaw("messageToCE", contentForCE), "Message to CE from cloud: $contentForCE")
            sender.sendToBrowser(contentForCE)
        }
    }

    override fun publishContext(serializedContext: String, deserializedContext: List<BrowserContext>) {
        _webAgentRouterContext.update { serializedContext }
        // For example, a list with entries for other agents only sets this to null.
        browserContext = deserializedContext.find { it.name == NAME }

        // The mode is only updated when the context carries a non-null inputFocused value. The
        // coroutine launch lets this non-suspend method call the use case.
        browserContext?.context?.inputFocused?.also { inputFocused ->
            scope.launch {
                logger.trace { "inputFocused: $inputFocused" }
                observeTranscriptionModeUseCase.value.setInputTranscriptionMode(inputFocused)
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only key-down events are handled, and every other key action is dropped.
        if (event.keyAction == KeyEventAction.Down) {
            logger.info { "Received key event with code: ${event.keyCode}" }
            if (keyCodesScroll.contains(event.keyCode)) {
                // With no published context or no active tab, both flags below are false and the
                // key is forwarded.
                val tab = browserContext?.context?.let { getActiveTab(it) }
                val targetGslides = tab?.agentName?.contains(GSLIDESAGENT, ignoreCase = true) == true
                val isGoogleDrive = tab?.url?.contains(GOOGLE_DRIVE_INFIX, ignoreCase = true) == true
                if (targetGslides || isGoogleDrive) {
                    if (event.keyCode == KeyCode.UP) {
                        keyboardService.scrollUp()
                    } else {
                        keyboardService.scrollDown()
                    }
                    // A key consumed by the keyboard service is not also sent to the browser.
                    return
                }
            }
            // This forwards LEFT, RIGHT and BACK, plus UP and DOWN when the active tab is neither
            // Slides nor Drive.
            sender.sendToBrowser(format.encodeToString(event.toCoreModelKeyEvent().toOutputMessage()))
        }
    }

    override suspend fun handleInternalAction(action: org.nortador.agent.model.Action, forceSend: Boolean) {
        // forceSend bypasses the connection check, and otherwise the action is logged and dropped
        // while disconnected.
        if (browserConnectionState.connectionState.value || forceSend) {
            sender.sendToBrowser(format.encodeToString(action.toOutputMessage()))
        } else {
            logger.debug { "Not sending action ${action.action} as CE is not connected" }
        }
    }

    override suspend fun sendMessageToCloud(message: String) {
        // The string is decoded with the router's format before being sent. Input that fails to
        // decode throws and is not sent.
        send(format.decodeFromString(message))
    }
}
