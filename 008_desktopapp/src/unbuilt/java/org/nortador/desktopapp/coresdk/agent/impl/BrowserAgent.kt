/*
 * Connects the browser to the agent router. Intents go to a matching message handler or on down
 * the chain, while actions either proceed or are turned into a pairing-URL open action. Cloud
 * messages, key events and internal actions are encoded and pushed to the browser through the
 * sender. publishContext sets browserContext, which onIntent reads, so handlers that need context
 * fail with an error until a context named after this agent has been published.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlin.properties.Delegates
import kotlin.reflect.KClass

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonPrimitive

import mu.KotlinLogging

import net.logstash.logback.marker.Markers

import org.nortador.agent.Action
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.Action as CoreModelAction
import org.nortador.agent.model.Message as CoreModelMessage
import org.nortador.agent.model.Operation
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
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.res.Strings
import org.slf4j.MDC

internal class BrowserAgent(
    private val sender: BrowserSender,
    private val deviceDataDao: DeviceDataDao,
    private val browserConnectionState: BrowserConnectionState,
    private val messageHandlers: Set<MessageHandler>,
    private val processedOperations: ProcessedOperations,
    private val config: StageConfig,
    private val nortadorServicesClient: NortadorRestServicesClient
) : WebAgentRouter(), DesktopAppAgent, InternalBrowserAgent {

    private val logger = KotlinLogging.logger {  }

    companion object {
        val NAME = BrowserAgent::class.simpleName!!
    }

    private val _webAgentRouterContext = MutableStateFlow<String?>(null)
    val webAgentRouterContext: StateFlow<String?> = _webAgentRouterContext

    override val agentName = NAME

    /**
     * Starts from the browser agent version stored in device data, read once when the agent is
     * constructed.
     */
    override var agentVersion: String by
        Delegates.observable(deviceDataDao.get().browserAgentVersion) { _, _, _ ->
    }

    /**
     * Stays null until publishContext finds an entry named NAME, and goes back to null when a
     * later publish has no such entry.
     */
    var browserContext: BrowserContext? = null

    /**
     * Some intent handlers require context data
     */
    private val messageHandlerTypesWhichUsesContext: List<KClass<out MessageHandler>> = listOf(
        CloseTabsIntentHandler::class,
        NavigateTabIntentHandler::class,
        ScrollIntentHandler::class
    )

    /**
     * Passed to handlers that do not need context when none has been published, so they never
     * receive null.
     */
    private val emptyBrowserContext = BrowserContext("", "", BrowserInternalContext(false, listOf()))


    override suspend fun onIntent(intent: Intent, intentChain: IntentChain) {
        val messageHandler = messageHandlers.findIntentHandler(intent.intent)

        // With no handler for this intent name, the next agent in the chain handles it.
        if (messageHandler == null) {
            intentChain.proceed()
        } else {
            // Context-dependent handlers with no context render an error and return before the
            // request is recorded as processed.
            if (browserContext == null && messageHandlerTypesWhichUsesContext.contains(messageHandler::class)) {
                intentChain.renderError(Strings.BROWSER_AGENT_ERROR_UNAVAILABLE)
                return
            }

            try  {
                messageHandler.handleIntent(intent, intentChain, browserContext ?: emptyBrowserContext)
            } catch (e: Throwable) {
                // runCatching keeps a failing metric call from replacing the original exception,
                // which is rethrown so callers see it and the record step below is skipped.
                runCatching {
                    Metric.instance().recordAgentCounter(MetricName.AGENT_ERROR_INTENT, agentName, agentVersion)
                }
                throw e
            }
        }

        // Reached both when the intent was passed on and when a handler completed it.
        processedOperations.record(this@BrowserAgent, intentChain.requestId)
    }

    override suspend fun onAction(action: Action, actionChain: ActionChain) {
        // Teacher-portal URLs are swapped for a pairing URI and dispatched as a fresh open-URL
        // action; this branch neither proceeds the chain nor records the request.
        if (action.isTeacherPortalOpenUrlAction()) {
            // Throws ClassCastException if the chain is not an ActionDispatcher.Agent.
            actionChain as ActionDispatcher.Agent
            // The non-null assertions hold because isTeacherPortalOpenUrlAction only returns true
            // when a url parameter exists.
            val pairingUri = nortadorServicesClient.getPairingUri(
                action.params!!["url"]!!.jsonPrimitive.content,
            )
            dispatchAction(actionChain, buildOpenUrlAction(pairingUri))
        } else {
            actionChain.proceed()
            processedOperations.record(this@BrowserAgent, actionChain.requestId)
        }
    }

    /**
     * True only for an OPEN_URL action whose url parameter starts with the configured teacher
     * portal base URL; missing params or url fall through to false, while a url that is not a JSON
     * primitive makes jsonPrimitive throw.
     */
    private fun Action.isTeacherPortalOpenUrlAction() : Boolean {
        return action == "OPEN_URL" && params?.get("url")?.jsonPrimitive?.content?.startsWith(
            config.environmentConfig.teacherPortalBaseUrl,
        ) ?: false
    }

    /**
     * Encodes the message, logs it with the raw JSON attached as a marker, and sends it to the
     * browser, tagging the log with the device id when one is stored.
     */
    suspend fun receive(message: CoreModelMessage) {
        val mdcData = deviceIdMDCKey to deviceDataDao.get().deviceId

        if (mdcData.second == null) {
            val contentForCE = format.encodeToString(message)
            logger.info(Markers.appendRaw("messageToCE", contentForCE), "Message to CE from cloud: $contentForCE")
            sender.sendToBrowser(contentForCE)
        } else {
            // Saved because closing the putCloseable entry removes the key; the finally block puts
            // the earlier value back, and if there was none the key stays removed.
            val previousValue = MDC.get(mdcData.first)

            try {
                MDC.putCloseable(mdcData.first, mdcData.second).use {
                    val contentForCE = format.encodeToString(message)
                    logger.info(Markers.appendRaw("messageToCE", contentForCE), "Message to CE from cloud: $contentForCE")
                    sender.sendToBrowser(contentForCE)
                }
            } finally {
                if (previousValue != null) {
                    MDC.put(mdcData.first, previousValue)
                }
            }
        }
    }

    /**
     * Stores the serialized form for collectors of webAgentRouterContext and keeps the first
     * deserialized entry whose name equals NAME.
     */
    override fun publishContext(serializedContext: String, deserializedContext: List<BrowserContext>) {
        _webAgentRouterContext.value = serializedContext
        browserContext = deserializedContext.firstOrNull {
            it.name == NAME
        }
    }

    /**
     * Arrow keys, ENTER and BACK are the only keys this agent forwards.
     */
    private val _keyCodesManaged = setOf(
        KeyCode.UP, KeyCode.DOWN, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.ENTER, KeyCode.BACK
    )

    override val managedKeyCodes get() = _keyCodesManaged

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only Down actions of managed keys are sent; key-up events and other keys produce null
        // and nothing is sent.
        val outputMessage: CoreModelMessage? = if (_keyCodesManaged.contains(event.keyCode) &&
            event.keyAction == KeyEventAction.Down) {
            toOutputMessage(event.toCoreModelKeyEvent())
        } else
            null

        outputMessage?.let {
            logger.info { "Sending key event to browser: $event" }
            sender.sendToBrowser(format.encodeToString(it))
        }
    }

    override suspend fun handleInternalAction(action: CoreModelAction, forceSend: Boolean) {
        // Dropped with a debug log while the browser is disconnected unless forceSend is set; the
        // Operation cast throws for actions of any other type.
        if (!browserConnectionState.connectionState.value && !forceSend)
            logger.debug { "Browser not connected, internal action not sent: $action" }
        else
            sender.sendToBrowser(format.encodeToString(toOutputMessage(action as Operation)))
    }

    /**
     * Decodes the JSON string into a message and hands it to send, so malformed input throws
     * during decoding.
     */
    override suspend fun sendMessageToCloud(message: String) = send(format.decodeFromString(message))
}
