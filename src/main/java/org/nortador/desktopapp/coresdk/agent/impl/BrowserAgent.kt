/*
 * BrowserAgent sits in the web agent router chain and links the cloud to a connected browser (the
 * CE). It consumes intents through injected message handlers, rewrites some OPEN_URL actions, and
 * forwards cloud messages, internal actions and key events to the browser as serialized Message
 * JSON. publishContext stores the browser's latest context; onIntent and handleKeyEvent read it
 * later, so nothing context-dependent works until a context has been published. Remote key presses
 * are handled locally through KeyboardService for scrolling and selecting unless the active tab
 * reports that it handles them itself.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import mu.KotlinLogging
import mu.withLoggingContext
import net.logstash.logback.marker.Markers
import org.nortador.agent.Action
import org.nortador.agent.ActionDispatcher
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
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.agent.dispatchAction
import org.nortador.desktopapp.coresdk.agent.getActiveTab
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.findIntentHandler
import org.nortador.desktopapp.coresdk.agent.toOutputMessage
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.toCoreModelKeyEvent
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.richText
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.TranscriptionModeRenderEvent

/**
 * Agent encapsulating browser-specific logic.
 *
 * @param sender [BrowserSender] instance used to send messages to the browser.
 * @param deviceDataDao [DeviceDataDao] instance.
 * @param browserConnectionState [BrowserConnectionState] instance.
 * @param messageHandlers set of all [MessageHandler]s for dependency injection.
 * @param config environment config.
 * @param nortadorServicesClient Use case providing functionality to work with Nortador client.
 *  observeUserTranscriptionUseCase/observeTranscriptionRenderUseCase/observeTranscriptionModeUseCase: instances of use cases.
 *  @param keyboardService [KeyboardService] used to control the keyboard
 * @param scope Coroutine scope for the agent, defaults to a new scope.
 */
@Suppress("LongParameterList")
class BrowserAgent(
    private val sender: BrowserSender,
    internal val deviceDataDao: DeviceDataDao,
    private val browserConnectionState: BrowserConnectionState,
    private val messageHandlers: Set<MessageHandler>,
    private val config: StageConfig,
    private val nortadorServicesClient: NortadorRestServicesClient,
    private val observeUserTranscriptionUseCase: Lazy<ObserveUserTranscriptionUseCase>,
    internal val observeTranscriptionModeUseCase: Lazy<ObserveTranscriptionModeUseCase>,
    private val observeTranscriptionRenderUseCase: Lazy<ObserveTranscriptionRenderUseCase>,
    private val keyboardService: KeyboardService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : WebAgentRouter(), DesktopAppAgent, InternalBrowserAgent {
    internal val logger = KotlinLogging.logger {}
    /**
     * Stays null until the first publishContext call and then holds the JSON of the tab-filtered
     * context list.
     */
    private val _webAgentRouterContext = MutableStateFlow<String?>(null)

    /**
     * Supported Agent-SDK valid message schema JSON string stating available contexts provided from connected Computer Edition.
     */
    override val webAgentRouterContext: StateFlow<String?> = _webAgentRouterContext

    override val agentName: String = NAME

    /**
     * The initial value is read from deviceDataDao when the agent is constructed; the observer
     * body is empty, so later assignments only change the property.
     */
    override var agentVersion by Delegates.observable(deviceDataDao.get().browserAgentVersion) { _, _, _ ->
    }

    /**
     * Holds the published entry whose name equals NAME, or null before any publish or when no
     * entry matches; it is read once into a local wherever it is used.
     */
    var browserContext: BrowserContext? = null

    /**
     * Reading the Lazy value here creates the transcription use case at construction;
     * collectLatest cancels an unfinished block when a newer transcription arrives, and each one
     * is only logged.
     */
    init {
        scope.launch {
            observeUserTranscriptionUseCase.value.finalUnprocessedTranscription
                .collectLatest {
                    logger.debug { "Final unprocessed transcription received" }
                }
        }
    }

    /**
     * Companion object for BrowserAgent, providing a constant name.
     */
    companion object {
        /**
         * Serves both as agentName and as the key publishContext uses to pick this agent's entry
         * from the context list.
         */
        val NAME = BrowserAgent::class.simpleName!!
    }

    /**
     * Unhandled intents go on down the chain; whether a matched intent continues is left to its
     * handler.
     */
    override suspend fun onIntent(
        intent: Intent,
        intentChain: IntentChain,
    ) {
        val intentHandler = messageHandlers.findIntentHandler(intent.intent)

        if (intentHandler != null) {
            // Reading the field once keeps the null check and the handler call on the same value
            // even if publishContext replaces it in between.
            val savedBrowserContext = browserContext

            // The listed handlers need real tabs, so without a context the user gets an error and
            // the chain stops here.
            if (messageHandlerTypesWhichUsesContext.contains(intentHandler::class) && savedBrowserContext == null) {

                intentChain.renderError(
                    Strings.BROWSER_AGENT_ERROR_UNAVAILABLE,
                )
                return
            }

            // When no context has arrived yet, pass an empty BrowserContext
            val contextToUse = savedBrowserContext ?: emptyBrowserContext

            intentHandler.handleIntent(intent, intentChain, contextToUse)
        } else {
            intentChain.proceed()
        }
    }

    override suspend fun onAction(
        action: Action,
        actionChain: ActionChain,
    ) {
        // A matching action is replaced by a new OPEN_URL whose url is the pairing URI built from
        // the original url, and the original action does not proceed.
        if (isTeacherPortalOpenUrlAction(action)) {
            (actionChain as ActionDispatcher.Agent).dispatchAction(
                buildOpenUrlAction(
                    nortadorServicesClient.getPairingUri(action.params!!["url"]!!.jsonPrimitive.content),
                ),
            )
        } else {
            actionChain.proceed()
        }
    }

    /**
     * A missing params map or url entry makes the chain yield null, and null == true is false, so
     * such actions pass through unchanged.
     */
    private fun isTeacherPortalOpenUrlAction(action: Action): Boolean =
        action.action == "OPEN_URL" &&
            action.params
                ?.get("url")
                ?.jsonPrimitive
                ?.content
                ?.startsWith(config.environmentConfig.teacherPortalBaseUrl) == true

    override suspend fun receive(message: Message) {
        // The device id is placed in the logging context only while the message is serialized and
        // logged; the raw marker carries the JSON as a structured field.
        val contentForCE = withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
            val contentForCE =
                format.encodeToString(Message.serializer(), message)
            logger.info(
                Markers.appendRaw("messageToCE", contentForCE),
                "Message to CE from cloud: $contentForCE",
            )
            contentForCE
        }
        // Sending happens outside withLoggingContext, so the device id is not attached to any
        // logging the sender does.
        sender.sendToBrowser(contentForCE)
    }

    /**
     * The router flow receives contexts with tabs reduced to cloudTabs(), while browserContext
     * keeps the unfiltered tab list that local logic uses.
     */
    override fun publishContext(deserializedContext: List<BrowserContext>) {
        // Convert context to JSON
        val serializedContext = processAndSerializeContext(deserializedContext)
        _webAgentRouterContext.value = serializedContext
        browserContext = deserializedContext.firstOrNull { it.name == NAME }

        handleInputFocus()
    }

    /**
     * Only each context's tabs are replaced; name, version and the other context fields are copied
     * unchanged.
     */
    private fun processAndSerializeContext(deserializedContext: List<BrowserContext>): String {
        val filteredContext =
            deserializedContext.map { browserContext ->
                browserContext.copy(
                    context = browserContext.context.copy(tabs = browserContext.context.cloudTabs()),
                )
            }
        return Json.Default.encodeToString(filteredContext)
    }

    /**
     * Without a stored context this returns at once; otherwise the update runs on scope, so
     * publishContext does not wait for the use case.
     */
    private fun handleInputFocus() {
        val inputFocused =
            browserContext
                ?.context
                ?.inputFocused ?: return
        scope.launch {
            try {
                logger.trace { "inputFocused: $inputFocused" }
                val transcriptionModeEnabled =
                    observeTranscriptionModeUseCase.value.setInputTranscriptionMode(inputFocused)
                // A message is rendered only when the use case reports the mode as enabled, for
                // example inputFocused true gives WEB_TRANSCRIPTION_MODE_ACTIVE and false gives
                // WEB_TRANSCRIPTION_MODE_END.
                if (transcriptionModeEnabled) {
                    val textKey =
                        if (inputFocused) Strings.WEB_TRANSCRIPTION_MODE_ACTIVE else Strings.WEB_TRANSCRIPTION_MODE_END
                    observeTranscriptionRenderUseCase.value.publishEvent(
                        TranscriptionModeRenderEvent(
                            richText = richText { t(textKey) },
                        ),
                    )
                }
            } catch (e: Throwable) {
                // Any failure is logged and swallowed, so one bad update does not cancel scope or
                // affect later publishes.
                logger.error(e) { "Error updating input transcription: ${e.message}" }
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only key-down events are acted on; every other key action is silently ignored.
        if (event.keyAction == KeyEventAction.Down) {
            logger.info { "Received key event with code: ${event.keyCode}" }
            val browserContext = browserContext
            val activeTab = browserContext?.context?.getActiveTab()

            // With no context or no active tab, handleScroll counts as false, so DOWN calls
            // keyboardService.scrollDown(); if the active tab sets handleScroll true, DOWN falls
            // through to the browser instead.
            if (keyCodesScroll.contains(event.keyCode) && !(activeTab?.handleScroll == true)) {
                when (event.keyCode) {
                    KeyCode.UP -> keyboardService.scrollUp()
                    KeyCode.DOWN -> keyboardService.scrollDown()
                    else -> {
                        // No scrolling action for other key codes
                    }
                }
            } else if (keyCodesSelect.contains(event.keyCode) && !(activeTab?.handleSelect == true)) {
                when (event.keyCode) {
                    // SELECT is turned into a local space-bar press unless the active tab sets
                    // handleSelect; LEFT, RIGHT and BACK always reach the final branch.
                    KeyCode.SELECT -> keyboardService.processCodes(listOf(java.awt.event.KeyEvent.VK_SPACE))
                    else -> {/* No select action for other key codes */ }
                }
            } else {
                // The key event is converted to the core model and sent to the browser as a
                // serialized output Message.
                sender.sendToBrowser(
                    format.encodeToString(
                        Message.serializer(),
                        event.toCoreModelKeyEvent().toOutputMessage(),
                    ),
                )
            }
        }
    }

    /**
     * Handles sending an internal action
     */
    override suspend fun handleInternalAction(
        action: org.nortador.agent.model.Action,
        forceSend: Boolean,
    ) {
        // When the CE is disconnected and forceSend is false the action is dropped, not queued.
        if (browserConnectionState.connectionState.value || forceSend) {
            sender.sendToBrowser(format.encodeToString(Message.serializer(), action.toOutputMessage()))
        } else {
            logger.debug { "Not sending action ${action.action} as CE is not connected" }
        }
    }

    override suspend fun sendMessageToCloud(message: String) {
        // The string must decode as a Message; otherwise decodeFromString throws before anything
        // is sent.
        send(format.decodeFromString(Message.serializer(), message))
    }

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _keyCodesManaged

    /**
     * Handlers of these types get an error from onIntent when no context has been published; all
     * other handlers receive emptyBrowserContext instead.
     */
    private val messageHandlerTypesWhichUsesContext =
        listOf(
            CloseTabsIntentHandler::class,
            NavigateTabIntentHandler::class,
            ScrollIntentHandler::class,
        )

    /**
     * Has no tabs and both focus flags set to false, so handlers given it have nothing to act on.
     */
    private val emptyBrowserContext =
        BrowserContext(
            name = "",
            version = "",
            context = BrowserInternalContext(focus = false, inputFocused = false, tabs = emptyList()),
        )

    private val keyCodesScroll = setOf(KeyCode.UP, KeyCode.DOWN)
    private val keyCodesSelect = setOf(KeyCode.SELECT)
    /**
     * Holds six codes: UP, DOWN, SELECT, LEFT, RIGHT and BACK.
     */
    private val _keyCodesManaged = keyCodesScroll + keyCodesSelect + setOf(KeyCode.LEFT, KeyCode.RIGHT, KeyCode.BACK)
}
