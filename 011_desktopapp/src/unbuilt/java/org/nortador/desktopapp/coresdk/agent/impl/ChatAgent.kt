/*
 * Connects the chat web view to the agent framework: CHAT key releases, RENDER_CHAT actions and
 * CHATBOT intents become show, hide and JavaScript calls on the chat page. Collectors started in
 * init rebuild agentContext whenever the chat context string or open flag changes, and post an
 * ACTION_PROCESSED message for tracked question request ids once they are processed or rendered.
 * initialize() launches the web view and starts forwarding access token, cloud connection and
 * tenant changes to the page. All collectors run on the injected scope, which defaults to
 * Dispatchers.Default.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.util.requireString
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatContext
import org.nortador.desktopapp.coresdk.chat.ChatContextPayload
import org.nortador.desktopapp.coresdk.chat.ChatHandler
import org.nortador.desktopapp.coresdk.chat.ChatMessage
import org.nortador.desktopapp.coresdk.chat.ChatMessageTypes
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventDampenerImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.commands.UnableToHandleException
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.core.render.RenderAlert
import org.nortador.core.render.RenderConfirmation
import org.nortador.core.render.RenderEvent
import org.nortador.core.render.RenderRecommendations
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * The init collectors launch on scope during construction, so a scope passed in for tests controls
 * when they run.
 */
class ChatAgent(
    config: StageConfig,
    private val authProvider: AuthProvider,
    private val loginState: ObserveLoginStateUseCase,
    private val chatState: ChatState,
    private val chatSettingsDao: ChatSettingsDao,
    private val chatWebView: ChatWebView,
    private val questionRequestIds: QuestionRequestIds,
    private val processedOperations: ProcessedOperations,
    private val observeCoreRenderRequestsUseCase: ObserveCoreRenderRequestsUseCase,
    private val observeConnectionStateUseCase: ObserveConnectionStateCircuitBreakerUseCase,
    private val textToSpeechPlayer: TextToSpeechPlayer,
    private val dp: DataPlatformEvents,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : DesktopAppAgent, ChatHandler {

    companion object {
        const val NAME: String = "DesktopChatAgent"
        const val VERSION: String = "1.0.0"
        const val RENDER_CHAT_ACTION = "RENDER_CHAT"
        const val CHATBOT_INTENT = "CHATBOT"
        const val CHATBOT_INTENT_PARAM_CHATBOT_ACTION = "chatbot_action"
        const val RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE = "responseType"
        const val RENDER_CHAT_ACTION_PARAM_CONTENT = "content"
        const val RENDER_CHAT_ACTION_PARAM_EXCEPTION_MESSAGE = "exceptionMessage"
        const val CHAT_PORTAL_ADD_MESSAGE_FUNCTION: String = "nortadorChatPortalAddMessage(%s)"
        const val CHAT_PORTAL_FEEDBACK_FUNCTION: String = "nortadorChatPortalSendFeedback('%s')"
        const val CHAT_CLOUD_CONNECTED_FUNCTION: String = "nortadorCloudConnected()"
        const val CHAT_CLOUD_NOT_CONNECTED_FUNCTION: String = "nortadorCloudNotConnected()"
        const val CHAT_PORTAL_UPDATE_AUTH = "merlynUpdateAuth('%s')"
        const val CHAT_PORTAL_UPDATE_TENANT_ID = "nortadorUpdateTenantId('%s')"
    }

    override val agentName: String = NAME
    override var agentVersion: String = VERSION

    private val logger = KotlinLogging.logger { }

    /**
     * Holds an empty JSON object until the first buildContext call publishes a real context;
     * callers only see the read-only agentContext.
     */
    private val _agentContext: MutableStateFlow<JsonObject> = MutableStateFlow(JsonObject(emptyMap()))
    override val agentContext: StateFlow<JsonObject> = _agentContext

    /**
     * The same set is handed to the dampener and returned as managedKeyCodes, so both agree that
     * only the CHAT key is handled.
     */
    private val _chatKeyCodes = setOf(KeyCode.CHAT)

    override val managedKeyCodes: Set<KeyCode> get() = _chatKeyCodes

    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(_chatKeyCodes, config)

    /**
     * explicitNulls and encodeDefaults keep null and default fields in the encoded output, so
     * chatSessionId still appears when absent; ignoreUnknownKeys lets the context payload carry
     * extra keys without failing the decode.
     */
    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        scope.launch {
            chatState.context.collect {
                buildContext()
            }
        }

        scope.launch {
            // Hiding the chat stops any speech still playing, and every change rebuilds the
            // context because chatOpen is part of it.
            chatState.isOpen.collect { isOpen ->
                if (!isOpen) {
                    textToSpeechPlayer.interrupt()
                }

                buildContext()
                dp.chatOpened(isOpen)
            }
        }

        scope.launch {
            // Every operation reported under this agent's name is checked against the tracked
            // question ids.
            processedOperations.listen(NAME) {
                checkRequestId(it.requestId)
            }
        }

        scope.launch {
            // The when is used as a value, so it must cover every render type the flow can emit in
            // order to extract a requestId.
            observeCoreRenderRequestsUseCase.coreRenderRequests
                .collect { render ->
                    when (render) {
                        is RenderAlert -> render.requestId
                        is RenderEvent -> render.requestId
                        is RenderRecommendations -> render.requestId
                        is RenderConfirmation -> render.requestId
                    }.also {
                        checkRequestId(it)
                    }
                }
        }
    }

    /**
     * Any other key code throws instead of being ignored, so the caller learns the key was not
     * handled.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        if (!_chatKeyCodes.contains(event.keyCode)) {
            throw UnableToHandleException("not supported key code: ${event.keyCode.name}")
        }

        // Only the release toggles the chat, and only when the dampener allows it, so one press
        // and release toggles at most once while Down events do nothing.
        if (event.keyAction == KeyEventAction.Up) {
            if (keyEventDampener.allow(event.keyCode)) {
                toggleChat()
            }
        }
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        when (action.action) {
            RENDER_CHAT_ACTION -> {
                // valueOf throws IllegalArgumentException when responseType names no
                // ChatMessageTypes constant.
                val responseType = action.requireString(RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE)
                    .let { ChatMessageTypes.valueOf(it) }

                // The params are passed as a JSON literal into the page function, and a text query
                // opens the chat first. With null params the nullable serializer writes "null",
                // giving nortadorChatPortalAddMessage(null).
                setMessages(
                    json.encodeToString(
                        JsonObject.serializer().nullable, action.params
                    ),
                    responseType == ChatMessageTypes.TEXT_QUERY
                )

                // Text and answer responses speak their content and chat errors speak the
                // exception message; every other type renders silently.
                val sayWord = when (responseType) {
                    ChatMessageTypes.TEXT_RESPONSE -> action.requireString(RENDER_CHAT_ACTION_PARAM_CONTENT)
                    ChatMessageTypes.ANSWER_RESPONSE -> action.requireString(RENDER_CHAT_ACTION_PARAM_CONTENT)
                    ChatMessageTypes.CHAT_ERROR -> action.requireString(RENDER_CHAT_ACTION_PARAM_EXCEPTION_MESSAGE)
                    else -> null
                }

                // Speech needs all three: a spoken word, chat not muted and chat open.
                // actionContext must really be an ActionDispatcher, or the cast throws
                // ClassCastException.
                if (sayWord != null && !chatSettingsDao.get().muted && chatState.isOpen.value) {
                    speakWithoutRender((actionContext as ActionDispatcher), sayWord)
                }
            }
            else -> super.handleAction(action, actionContext)
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        when (intent.intent) {
            CHATBOT_INTENT -> {
                val chatbotAction = intent.requireString(CHATBOT_INTENT_PARAM_CHATBOT_ACTION)
                // Any value other than "start", including unknown ones, closes the chat.
                if (chatbotAction == "start") {
                    openChat()
                } else {
                    closeChat()
                }
            }
            else -> super.handleIntent(intent, intentContext)
        }
    }

    /**
     * Must be called for the web view to launch and for the login, connection and tenant
     * forwarding to begin.
     */
    override fun initialize() {
        chatWebView.launch()

        scope.launch {
            // With a token, an already loaded page gets it pushed through a page function,
            // otherwise the chat page is loaded. A null token hides and closes the chat. Failures
            // are caught inside collect, so one failure is logged and counted but later tokens are
            // still handled.
            loginState.accessToken.collect { accessToken ->
                runCatching {
                    if (accessToken != null) {
                        if (chatState.pageLoaded.value) {
                            chatWebView.executeCommand(CHAT_PORTAL_UPDATE_AUTH.format(accessToken))
                        } else {
                            chatWebView.loadChat()
                        }
                    } else {
                        chatWebView.hide()
                        chatWebView.closeChat()
                    }
                }.onFailure {
                    logger.error("Failed to execute chat operation after login status change: ${it.message}", it)
                    Metric.instance().counterIncrement(MetricName.CHAT_ERROR_FAILED_START)
                }
            }
        }

        scope.launch {
            // Each connection change maps to exactly one of two parameterless page functions.
            observeConnectionStateUseCase.isConnected.collect { isConnected ->
                runCatching {
                    chatWebView.executeCommand(
                        if (isConnected) {
                            CHAT_CLOUD_CONNECTED_FUNCTION
                        } else {
                            CHAT_CLOUD_NOT_CONNECTED_FUNCTION
                        }
                    )
                }.onFailure {
                    logger.warn("Failed to execute chat operation after connection to cloud status change: ${it.message}", it)
                }
            }
        }

        scope.launch {
            // The tenant id is placed inside single quotes in the page call.
            authProvider.authStream.collect { tenantId ->
                runCatching {
                    chatWebView.executeCommand(CHAT_PORTAL_UPDATE_TENANT_ID.format(tenantId))
                }.onFailure {
                    logger.warn("Failed to execute chat operation after connection to cloud status change: ${it.message}", it)
                }
            }
        }
    }

    override fun openChat() {
        chatWebView.show()
    }

    override fun closeChat() {
        chatWebView.hide()
    }

    override fun toggleChat() {
        // Uses the current open flag from chatState, so the result depends on that state being up
        // to date rather than on the last show or hide call.
        if (chatState.isOpen.value) {
            closeChat()
        } else {
            openChat()
        }
    }

    override fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean) = chatWebView.setIsAlwaysOnTop(isAlwaysOnTop)

    /**
     * The enum name is sent as the quoted string argument of the feedback function.
     */
    override fun handleFeedback(feedbackType: FeedbackType) {
        chatWebView.executeCommand(CHAT_PORTAL_FEEDBACK_FUNCTION.format(feedbackType.name))
    }

    /**
     * Only ids in questionRequestIds produce a message, and the id is then removed, so a repeat is
     * only logged. Example: "q1" tracked, first notification posts ACTION_PROCESSED with content
     * "q1" and removes it, second does nothing.
     */
    private fun checkRequestId(requestId: String) {
        logger.info { "requestId processed: $requestId" }
        if (questionRequestIds.ids.contains(requestId)) {
            logger.info { "requestId processed: $requestId" }
            ChatMessage(type = ChatMessageTypes.ACTION_PROCESSED, content = requestId).also {
                setMessages(json.encodeToString(ChatMessage.serializer(), it))
            }
            questionRequestIds.ids.remove(requestId)
        }
    }

    /**
     * The context string is decoded only for its chat session id. Example: null context with the
     * chat open publishes name DesktopChatAgent, version 1.0.0, chatSessionId null and chatOpen
     * true.
     */
    private fun buildContext() {
        val chatContextPayload = if (chatState.context.value != null) {
            json.decodeFromString(ChatContextPayload.serializer(), chatState.context.value!!)
        } else ChatContextPayload(null)

        // Compare-and-set retry until the new context is published
        while (true) {
            val prevValue = _agentContext.value
            val nextValue = json.encodeToJsonElement(
                ChatContext.serializer(),
                ChatContext(
                    agentName = NAME,
                    agentVersion = VERSION,
                    chatSessionId = chatContextPayload.chatSessionId,
                    chatOpen = chatState.isOpen.value
                )
            ) as JsonObject

            // Fails when another collector published in between, so the loop reads the new
            // previous value and tries again.
            if (_agentContext.compareAndSet(prevValue, nextValue)) {
                break
            }
        }
    }

    /**
     * The chat opens only when asked and currently closed, so the message lands in a visible chat;
     * data is inserted verbatim as the page function's argument.
     */
    private fun setMessages(data: String, isOpenChat: Boolean = false) {
        if ((!chatState.isOpen.value) && isOpenChat) {
            openChat()
        }
        chatWebView.executeCommand(CHAT_PORTAL_ADD_MESSAGE_FUNCTION.format(data))
    }
}
