/*
 * Connects the app's agent framework to an embedded chat web view. Key events, actions and intents
 * become show or hide calls or JavaScript commands run in that view. Coroutines in one scope keep
 * the agent context JSON, processed request ids, text-to-speech, auth token, tenant id, connection
 * state and locale in step with it. The init collectors start at construction, but the web view is
 * launched and its listeners attached only when initialize is called. chatState holds the open and
 * page-loaded state that toggling, reloading and buildContext all read.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import mu.KotlinLogging
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.agent.util.requireString
import org.nortador.core.spacecontextservice.model.LocalizationContext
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
import org.nortador.desktopapp.service.FeedbackType
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * Every collector runs in scope, which defaults to a new Default-dispatcher scope, so a caller can
 * pass its own scope to control or cancel them.
 */
internal class ChatAgent(
    config: StageConfig,
    private val authProvider: AuthProvider,
    private val loginState: ObserveLoginStateUseCase,
    internal val chatState: ChatState,
    private val chatSettingsDao: ChatSettingsDao,
    internal val chatWebView: ChatWebView,
    private val questionRequestIds: QuestionRequestIds,
    private val processedOperations: ProcessedOperations,
    private val observeCoreRenderRequestsUseCase: ObserveCoreRenderRequestsUseCase,
    private val observeConnectionStateUseCase: ObserveConnectionStateCircuitBreakerUseCase,
    internal val textToSpeechPlayer: TextToSpeechPlayer,
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    internal val dp: DataPlatformEvents,
    private val criticalResolutionChanges: SharedFlow<Unit>,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : DesktopAppAgent, ChatHandler {
    override val agentName: String = NAME
    override var agentVersion: String = VERSION

    internal val logger = KotlinLogging.logger { }

    /**
     * Starts as an empty JSON object and is replaced by buildContext whenever chatState's context
     * or open flag emits.
     */
    private val _agentContext = MutableStateFlow(JsonObject(mapOf()))
    override val agentContext: StateFlow<JsonObject> = _agentContext
    override val managedShortPressKeyCodes: Set<KeyCode> get() = chatKeyCodes

    private val chatKeyCodes =  setOf(KeyCode.CHAT)
    /**
     * Built with chatKeyCodes and config, so only CHAT presses are filtered.
     */
    private val keyEventDampener: KeyEventDampener = KeyEventDampenerImpl(chatKeyCodes, config)

    /**
     * explicitNulls and encodeDefaults make ChatContext always serialize every field, including a
     * null chatSessionId, while ignoreUnknownKeys lets ChatContextPayload decode a page payload
     * that has extra fields.
     */
    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        // Both collectors rebuild the whole context from current values, so the order in which the
        // two flows emit does not matter.
        scope.launch { chatState.context.collect { buildContext() } }
        scope.launch { chatState.isOpen.collect { buildContext() } }

        scope.launch {
            processedOperations.listen(agentName) {
                checkRequestId(it.requestId)
            }
        }

        scope.launch {
            observeCoreRenderRequestsUseCase.coreRenderRequests.collect { event ->
                val content = event.action ?: event.answer
                logger.info { "text-to-speech: RENDERING : $content" }
                textToSpeechPlayer.speak(event.request_id, content)
            }
        }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) {
        // Any key other than CHAT is rejected with UnableToHandleException instead of being
        // ignored.
        if (event.keyCode !in chatKeyCodes) throw UnableToHandleException("not supported key code: ${event.keyCode.name}")
        // Only key-up toggles, and only when the dampener allows it; key-down events pass through
        // with no effect.
        if (event.keyAction == KeyEventAction.Up && keyEventDampener.allow(event.keyCode)) toggleChat()
    }

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        if (action.action == RENDER_CHAT_ACTION) {
             // valueOf throws for an unknown responseType before anything is sent to the web view.
             val msgType = ChatMessageTypes.valueOf(action.requireString(RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE))
             // The full params map is sent as the message, and only a TEXT_QUERY may open a closed
             // chat first.
             setMessages(
                json.encodeToString(action.params),
                msgType == ChatMessageTypes.TEXT_QUERY
            )
            // Picks the text to speak by type: TEXT_RESPONSE or ANSWER_RESPONSE with content "Hi"
            // yields "Hi", CHAT_ERROR yields exceptionMessage, and any other type yields null, so
            // nothing is spoken.
            msgType.let {
                when (it) {
                    ChatMessageTypes.TEXT_RESPONSE -> action.requireString(RENDER_CHAT_ACTION_PARAM_CONTENT)
                    ChatMessageTypes.ANSWER_RESPONSE -> action.requireString(RENDER_CHAT_ACTION_PARAM_CONTENT)
                    ChatMessageTypes.CHAT_ERROR -> action.requireString(RENDER_CHAT_ACTION_PARAM_EXCEPTION_MESSAGE)
                    else -> null
                }?.let { mMessage ->
                    if (!chatSettingsDao.get().muted && chatState.isOpen.value) {
                        // Reached only when the stored setting is not muted and the chat is open
                        // at this moment.
                        speakWithoutRender(actionContext, mMessage)
                    }
                }
            }
        } else super.handleAction(action, actionContext)
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent == CHATBOT_INTENT) {
            val action = intent.requireString(CHATBOT_INTENT_PARAM_CHATBOT_ACTION)
            // Any chatbot_action other than exactly "start" closes the chat.
            if (action == "start") this.openChat()
            else this.closeChat()
        } else super.handleIntent(intent, intentContext)
    }

    override fun initialize() {
        // Must run before the commands below, which all target this web view.
        chatWebView.launch()
        scope.launch {
            // The token is placed inside single quotes, so token abc becomes
            // merlynUpdateAuth('abc'); null tokens send nothing.
            loginState.accessToken.collect { token ->
                if (token != null) chatWebView.executeCommand(String.format(CHAT_PORTAL_UPDATE_AUTH, token))
            }
        }
        scope.launch {
            // Every connectivity emission calls one of the two page functions, so the page follows
            // each change.
            observeConnectionStateUseCase.isConnected.collect { isConnected ->
                if (isConnected) chatWebView.executeCommand(CHAT_CLOUD_CONNECTED_FUNCTION)
                else chatWebView.executeCommand(CHAT_CLOUD_NOT_CONNECTED_FUNCTION)
            }
        }
        scope.launch {
            authProvider.authStream.collect { auth ->
                val tenantId = auth.tenantId
                // Auth updates with a null tenantId send nothing to the page.
                if (tenantId != null) chatWebView.executeCommand(String.format(CHAT_PORTAL_UPDATE_TENANT_ID, tenantId))
            }
        }
        // reloadChat suspends, so the next resolution change is handled only after the current
        // reload finishes.
        scope.launch { criticalResolutionChanges.collect { reloadChat() } }
        scope.launch {
            // drop(1) skips the locale already held when collection starts, so only later changes
            // reload; collectLatest cancels an unfinished handler if another locale arrives.
            localizationContextFlow.drop(1).collectLatest {
                chatWebView.resetWindowTitle()
                chatWebView.executeCommand("window.location.reload()")
            }
        }
    }

    override fun openChat() = chatWebView.show()

    override fun closeChat() = chatWebView.hide()

    /**
     * Decides from chatState.isOpen as it stands when called.
     */
    override fun toggleChat() {
        if (chatState.isOpen.value) closeChat()
        else openChat()
    }

    override fun setIsAlwaysOnTop(isAlwaysOnTop: Boolean) = chatWebView.setIsAlwaysOnTop(isAlwaysOnTop)

    override fun handleFeedback(feedbackType: FeedbackType) {
        // The enum name is inserted inside single quotes, so a type named X becomes
        // nortadorChatPortalSendFeedback('X').
        chatWebView.executeCommand(String.format(CHAT_PORTAL_FEEDBACK_FUNCTION, feedbackType.name))
    }

    /**
     * Called for every operation processed under agentName, but only ids listed in
     * questionRequestIds produce an ACTION_PROCESSED message, and each id is removed afterwards,
     * so a repeat of the same id sends nothing more.
     */
    internal fun checkRequestId(requestId: String) {
        logger.info { "requestId processed: $requestId" }
        if (questionRequestIds.ids.contains(requestId)) {
            logger.info { "requestId processed: $requestId" }
            setMessages(
                json.encodeToString(ChatMessage(
                    type = ChatMessageTypes.ACTION_PROCESSED,
                    content = requestId
                ))
            )
            questionRequestIds.ids.remove(requestId)
        }
    }

    /**
     * chatSessionId is null when the context is null; a context string that is not valid JSON for
     * ChatContextPayload makes decodeFromString throw.
     */
    internal fun buildContext() = _agentContext.update {
        val chatActionName = chatState.context.value?.let {
            val payload = json.decodeFromString<ChatContextPayload>(it)
            payload.chatSessionId
        }
        // The cast holds because ChatContext encodes as a JSON object.
        json.encodeToJsonElement<ChatContext>(
            ChatContext(
                NAME,
                VERSION,
                chatSessionId = chatActionName,
                chatOpen = chatState.isOpen.value
            )
        ) as JsonObject
    }

    /**
     * The message is added whether or not the chat was opened; opening happens only when it is
     * closed and isOpenChat is true.
     */
    private fun setMessages(data: String, isOpenChat: Boolean = false) {
        if (!chatState.isOpen.value && isOpenChat) {
            openChat()
        }
        // data is put in unquoted as a JS argument, so it must be a JSON literal, for example
        // nortadorChatPortalAddMessage({"type":"TEXT_QUERY",...}).
        chatWebView.executeCommand(String.format(CHAT_PORTAL_ADD_MESSAGE_FUNCTION, data))
    }

    /**
     * Hides the window if it was open, unloads the page, waits for pageLoaded to become false,
     * pauses, loads again, and reopens only once pageLoaded is true, so a previously open chat is
     * shown again with its page loaded.
     */
    internal suspend fun reloadChat() {
        val isOpenBeforeReload = chatState.isOpen.value
        if (isOpenBeforeReload) closeChat()
        chatWebView.closeChat()
        // Suspends until pageLoaded yields false, so the delay and reload start only after the
        // unload takes effect.
        chatState.pageLoaded.first { it.not() }
        delay(WINDOW_REOPEN_CHAT_DELAY)
        chatWebView.loadChat()
        if (isOpenBeforeReload) {
            chatState.pageLoaded.first { it }
            openChat()
        }
    }

    companion object {
        const val NAME = "DesktopChatAgent"
        const val VERSION = "1.0.0"

        const val RENDER_CHAT_ACTION = "RENDER_CHAT"
        const val CHATBOT_INTENT = "CHATBOT"
        const val CHATBOT_INTENT_PARAM_CHATBOT_ACTION = "chatbot_action"
        const val RENDER_CHAT_ACTION_PARAM_RESPONSE_TYPE = "responseType"
        const val RENDER_CHAT_ACTION_PARAM_CONTENT = "content"
        const val RENDER_CHAT_ACTION_PARAM_EXCEPTION_MESSAGE = "exceptionMessage"

        // Chat Portal Functions
        const val CHAT_PORTAL_ADD_MESSAGE_FUNCTION = "nortadorChatPortalAddMessage(%s)"
        /**
         * The argument is wrapped in single quotes here, unlike the add-message template, which
         * takes a raw JSON literal.
         */
        const val CHAT_PORTAL_FEEDBACK_FUNCTION = "nortadorChatPortalSendFeedback('%s')"
        const val CHAT_CLOUD_CONNECTED_FUNCTION = "nortadorCloudConnected()"
        const val CHAT_CLOUD_NOT_CONNECTED_FUNCTION = "nortadorCloudNotConnected()"
        const val CHAT_PORTAL_UPDATE_AUTH = "merlynUpdateAuth('%s')"
        const val CHAT_PORTAL_UPDATE_TENANT_ID = "nortadorUpdateTenantId('%s')"

        /**
         * Pause in milliseconds that reloadChat waits between unloading and reloading the page.
         */
        const val WINDOW_REOPEN_CHAT_DELAY: Long = 1000 // ms
    }
}
