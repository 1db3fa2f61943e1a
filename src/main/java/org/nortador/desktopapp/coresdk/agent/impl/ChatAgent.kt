/*
 * Routes chat actions, intents and CHAT key presses to a chat UI shown in the browser, and tracks
 * whether that chat is open and connected. Messages for the browser wait in pendingMessages and
 * are sent by one coroutine started in init, which sleeps on a semaphore until signalled and then
 * drains the queue while the connection is up. toggleChat picks one of three paths: send a close,
 * navigate an already open chat, or queue an open message and launch the browser application.
 * setContext feeds the browser's reported state back into isOpen and agentContext, which steers
 * later toggleChat calls.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.agent.util.requireString
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.buildCloseChatAction
import org.nortador.desktopapp.coresdk.agent.buildOpenChatAction
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.toOutputMessage
import org.nortador.desktopapp.coresdk.chat.ChatContext
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMessageTypes
import org.nortador.desktopapp.coresdk.chat.ChatMutedPayload
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatTtsPayload
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer

/**
 * Every launch here, including the long-lived sender loop, runs in scope, so that loop lives as
 * long as the scope.
 */
internal class ChatAgent(
    private val config: StageConfig,
    private val sender: BrowserSender,
    private val browserOpener: BrowserApplicationService,
    private val browserConnectionState: BrowserConnectionState,
    private val nortadorRestServicesClient: NortadorRestServicesClient,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val dp: DataPlatformEvents,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DesktopAppAgent, ChatHandler, ChatState {
    /**
     * Holds an empty JSON object until setContext stores the encoded ChatContext.
     */
    private val _agentContext = MutableStateFlow(JsonObject(emptyMap()))
    override val agentContext = _agentContext as StateFlow<JsonObject>

    private val _chatKeyCodes = setOf(KeyCode.CHAT)
    /**
     * Only Up events of the CHAT key are passed through the dampener, so repeated presses can be
     * dropped before they toggle the chat.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(_chatKeyCodes, config)
    /**
     * Starts false, is set from the browser's report in setContext, and is forced false whenever
     * the connection drops.
     */
    private val _isOpen = MutableStateFlow(false)
    override val isOpen = _isOpen.asStateFlow()

    /**
     * The head is only peeked before sending and polled after a successful send, so a message that
     * fails to send stays first in line and keeps its order.
     */
    private val pendingMessages = ConcurrentLinkedQueue<Message>()
    /**
     * One permit that is already acquired means the loop blocks until the first release; a release
     * while the permit is free throws, which is why each release is wrapped in runCatching and
     * several signals collapse into one wake-up.
     */
    private val signalMessageQueue = Semaphore(permits = 1, acquiredPermits = 1)

    /**
     * encodeDefaults and explicitNulls make every field appear in the outgoing JSON, even defaults
     * and nulls.
     */
    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        scope.launch {
            // when browser connection changes in either direction we want to check whether we have pending messages to send
            browserConnectionState.connectionState.collectLatest {
                // Marking the chat closed on disconnect makes the next toggleChat(true) take the
                // full reopen path instead of a plain navigation.
                if (!browserConnectionState.connectionState.value) {
                    _isOpen.update { false }
                }

                while (isActive) {
                    // after acquire() (which waits for a signal) check that the connection is active
                    signalMessageQueue.acquire()
                    var sendFailed = false

                    try {
                        while (isActive) {
                            // Leaving here keeps the queue intact; the finally block then releases
                            // the permit, so the block restarted on reconnect drains at once.
                            if (!browserConnectionState.connectionState.value) return@collectLatest

                            // An empty queue ends the drain and the loop waits for the next
                            // signal.
                            val msg = pendingMessages.peek() ?: break

                            try {
                                sender.sendToBrowser(json.encodeToString(Message.serializer(), msg))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Any other failure leaves the message at the head and skips the
                                // re-release below, so the retry waits for the next signal.
                                sendFailed = true
                                break
                            }
                            pendingMessages.poll()
                        }
                    } finally {
                        // if for some reason we do not drain the queue we cannot stay locked; after a
                        // failed send the retry waits for the next wake-up
                        if (pendingMessages.isNotEmpty() && !sendFailed) {
                            runCatching { signalMessageQueue.release() }
                        }
                    }
                }
            }
        }
    }

    override val agentName: String = NAME

    override var agentVersion: String = VERSION

    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = _chatKeyCodes

    /**
     * A RENDER_CHAT action is wrapped in a Message that carries the caller's request id and is
     * queued, not sent directly; other actions go to the default handler.
     */
    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action == RENDER_CHAT_ACTION) {
            // valueOf throws for a responseType that names no ChatMessageTypes constant, so such
            // an action is neither queued nor sent.
            val responseType = action.requireString(RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE).let { chatMessageTypes ->
                ChatMessageTypes.valueOf(chatMessageTypes)
            }
            val message = Message(
                "",
                AgentOperation(
                    RequestContext(
                        Identity(),
                        emptyMap(),
                        actionContext.requestId,
                    ),
                    org.nortador.agent.model.Action(
                        action.action,
                        action.params,
                    )
                ),
            )

            // toggleChat runs before the add below, so any open message it queues is sent ahead of
            // this render message.
            if (responseType == ChatMessageTypes.TEXT_QUERY) {
                toggleChat(true)
            }

            pendingMessages.add(message)
            runCatching { signalMessageQueue.release() }

            return
        }

        super<DesktopAppAgent>.handleAction(action, actionContext)
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent == CHATBOT_INTENT) {
            val chatbotAction = intent.requireString(CHATBOT_INTENT_PARAM_CHATBOT_ACTION)

            // Any value other than "start" is handled as a close request.
            toggleChat(chatbotAction == "start")
            return
        }

        super<DesktopAppAgent>.handleIntent(intent, intentContext)
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Only CHAT is managed; any other key is rejected with an exception.
        if (!_chatKeyCodes.contains(event.keyCode)) {
            throw UnableToHandleException("not supported key code: ${event.keyCode.name}")
        }

        // Down events are ignored, and an allowed Up always opens the chat and never closes it.
        if (event.keyAction == KeyEventAction.Up) {
            val allowed = keyEventDampener.allow(event.keyCode)

            if (!allowed) {
                return
            }

            toggleChat(true)
        }
    }

    /**
     * Non-suspending entry point; despite its name it always requests an open.
     */
    override fun toggleChat() {
        scope.launch {
            toggleChat(true)
        }
    }

    override fun handleFeedback(feedbackType: FeedbackType) {
        // Feedback is not handled by this agent
    }

    /**
     * The browser reports its session and open state here; name and version come from this agent's
     * constants.
     */
    override fun setContext(chatContextPayload: ChatContextPayload) {
        val chatContext = ChatContext(
            name = NAME,
            version = VERSION,
            chatSessionId = chatContextPayload.chatSessionId,
            isOpen = chatContextPayload.isOpen,
        )

        _agentContext.update {
            json.encodeToJsonElement(
                serializer = ChatContext.serializer(),
                value = chatContext,
            ) as JsonObject
        }

        _isOpen.update { chatContextPayload.isOpen }
    }

    override fun setMuted(chatMutedPayload: ChatMutedPayload) {
        scope.launch {
            // Playback is interrupted before the mute is reported, so queued speech stops on a
            // mute.
            textToSpeechPlayer.interrupt()
            dp.chatMuted(chatMutedPayload.muted)
        }
    }

    override fun playTts(chatTtsPayload: ChatTtsPayload) {
        scope.launch {
            textToSpeechPlayer.play(chatTtsPayload.content)
        }
    }

    /**
     * Example: open true, connected, isOpen false skips both early returns and reaches the pairing
     * path; open true, connected, isOpen true sends a navigation only.
     */
    private suspend fun toggleChat(open: Boolean) {
        // Attempting to close a chat that is already closed or not reachable
        if (!open && !(isOpen.value && browserConnectionState.connectionState.value)) return

        // Attempting to close an open chat, so can send a signal to the client now
        if (!open && browserConnectionState.connectionState.value && isOpen.value) {
            // The close message bypasses the queue, so a send failure is thrown to the caller
            // rather than retried.
            val action = buildCloseChatAction()
            val json = json.encodeToString(Message.serializer(), action.toOutputMessage())
            sender.sendToBrowser(json)

            dp.chatOpened(false)

            return
        }

        // Chat ui is setup so by opening chat we mean changing location
        if (browserConnectionState.connectionState.value && isOpen.value) {
            // Reached only when opening an already open chat; it sends the chat URL directly to
            // move the open page.
            val action = buildOpenChatAction(config.environmentConfig.chatUrl)

            val json = json.encodeToString(Message.serializer(), action.toOutputMessage())

            sender.sendToBrowser(json)

            dp.chatOpened(true)

            return
        }

        // chat ui is not setup so ensure PWA is open, we cannot use client even if is
        // setup because we need to open the client to the chat url.
        val url = nortadorRestServicesClient.getPairingUri(config.environmentConfig.chatUrl)
        val action = buildOpenChatAction(url)

        val msg = Message(
            "",
            AgentOperation(
                RequestContext(
                    Identity(),
                    emptyMap(),
                    UUID.randomUUID().toString(),
                ),
                org.nortador.agent.model.Action(
                    action.action,
                    action.params,
                ),
            ),
        )
        pendingMessages.add(msg)
        // Wakes the sender loop, which sends this message now if connected or once the browser
        // connects.
        runCatching { signalMessageQueue.release() }

        // The browser application is launched only when no connection exists; otherwise the queued
        // message reaches the connected client.
        if (!browserConnectionState.connectionState.value) browserOpener.openBrowserApplication()

        dp.chatOpened(true)
    }

    /**
     * NAME and VERSION fill both the agent identity and the ChatContext stored by setContext.
     */
    companion object {
        const val NAME = "DesktopChatAgent"
        const val VERSION = "1.0.0"
        const val RENDER_CHAT_ACTION = "RENDER_CHAT"
        const val CHATBOT_INTENT = "CHATBOT"

        const val RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE = "responseType"
        const val CHATBOT_INTENT_PARAM_CHATBOT_ACTION = "chatbot_action"
    }
}
