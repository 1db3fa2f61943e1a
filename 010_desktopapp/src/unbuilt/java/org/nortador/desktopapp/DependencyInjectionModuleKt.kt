/*
 * Builds the desktop chat and input objects by pulling each constructor argument out of a Koin
 * scope, one private inline factory per object. Every dependency is looked up when the factory
 * runs, so its binding must already be registered in the scope by then. The chat pieces form a
 * chain: the web-view listener and bridge both write through a ChatStateUpdater, the KCEF chat
 * view is built from that listener and bridge, and ChatAgent takes a ChatWebView and ChatState
 * from the same scope. QuestionRequestIds is handed both to the recorder and to ChatAgent.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow
import org.nortador.desktopapp.coresdk.chat.ChatStateFlowUpdater
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewBridgeImpl
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewListenerImpl
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.storage.ChatSettingsDao
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.desktopapp.view.chat.ChatWebViewListener
import org.nortador.desktopapp.view.chat.impl.kcef.ChatViewKcefImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

// Factory functions that build the desktop agents, chat state and chat web view objects from the Koin scope.
private inline fun createKeyEventProcessor(scope: Scope, params: ParametersHolder) =
    KeyEventProcessorImpl(
        buttonProvider = scope.get<RcuButtonProvider>(),
        agents = scope.getAll<DesktopAppAgent>(),
        agentRepository = scope.get<AgentRepository>(),
        userGesturesAgent = scope.get<UserGesturesAgent>(),
        feedbackAgent = scope.get<FeedbackAgent>(),
        peerIdProvider = scope.get<PeerIdProvider>(),
        deviceDataDao = scope.get<DeviceDataDao>(),
    )

// Builds a suspend callback that authorizes cloud requests with the current access token.
private inline fun createLoginRequestBuilder(scope: Scope, params: ParametersHolder): suspend (RequestBuilder) -> Unit {
    // Both lookups happen once, when the callback is built. The returned lambda captures them, so
    // later requests reuse the same use case and config.
    val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
    // Only environmentConfig.cloudUrl is read from this config, inside the lambda.
    val stageConfig = scope.get<StageConfig>()
    return { requestBuilder: RequestBuilder ->
        val accessToken = observeLoginStateUseCase.awaitAccessToken()
        // The token is awaited on every call of the callback, so each request carries the token
        // current at that moment. A token abc gives the header value "Bearer abc".
        requestBuilder.addHeader("authorization", "Bearer $accessToken")
        // Points the request at the stage's cloud URL after the header is set.
        requestBuilder.url(stageConfig.environmentConfig.cloudUrl)
    }
}

/**
 * Builds a fresh, empty holder on each call. The recorder and ChatAgent share one holder only if
 * Koin binds this as a single rather than a factory.
 */
private inline fun createQuestionRequestIds(scope: Scope, params: ParametersHolder) = QuestionRequestIds()

/**
 * The recorder writes into whatever QuestionRequestIds the scope resolves, which is how recorded
 * ids can later be seen by ChatAgent.
 */
private inline fun createQuestionRequestIdRecorder(scope: Scope, params: ParametersHolder) =
    QuestionRequestIdRecorder(scope.get<QuestionRequestIds>())

/**
 * Builds a new, empty state flow. The updater built next wraps whichever ChatStateFlow instance
 * the scope returns.
 */
private inline fun createChatStateFlow(scope: Scope, params: ParametersHolder) = ChatStateFlow()

/**
 * Reads ChatStateFlow by its concrete type, not through the ChatState or ChatStateUpdater
 * interfaces.
 */
private inline fun createChatStateFlowUpdater(scope: Scope, params: ParametersHolder) =
    ChatStateFlowUpdater(scope.get<ChatStateFlow>())

/**
 * Events from the web view are passed on as state changes through the scope's ChatStateUpdater.
 */
private inline fun createChatWebViewListener(scope: Scope, params: ParametersHolder) =
    ChatWebViewListenerImpl(scope.get<ChatStateUpdater>())

/**
 * applicationLocale is a plain String, found only through the "language_tag" qualifier. Without a
 * String bound under that name, this lookup fails.
 */
private inline fun createChatWebViewBridge(scope: Scope, params: ParametersHolder) = ChatWebViewBridgeImpl(
    authProvider = scope.get<AuthProvider>(),
    observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
    deviceDataDao = scope.get<DeviceDataDao>(),
    chatSettingsDao = scope.get<ChatSettingsDao>(),
    chatStateUpdater = scope.get<ChatStateUpdater>(),
    internalBrowserAgent = scope.get<InternalBrowserAgent>(),
    textToSpeechPlayer = scope.get<TextToSpeechPlayer>(),
    questionRequestIdRecorder = scope.get<QuestionRequestIdRecorder>(),
    dataPlatformEvents = scope.get<DataPlatformEvents>(),
    applicationLocale = scope.get<String>(named("language_tag")),
)

/**
 * hostOs comes from the static HostOS.hostOs, not from the scope. loadingOverlay uses inject(), so
 * it gets a Lazy whose target is resolved on first access rather than at construction.
 */
private inline fun createChatViewKcef(scope: Scope, params: ParametersHolder) = ChatViewKcefImpl(
    hostOs = HostOS.hostOs,
    stageConfig = scope.get<StageConfig>(),
    chatWebViewBridge = scope.get<ChatWebViewBridge>(),
    chatWebViewListener = scope.get<ChatWebViewListener>(),
    chatState = scope.get<ChatState>(),
    chatStateUpdater = scope.get<ChatStateUpdater>(),
    loadingOverlay = scope.inject(),
)

/**
 * Resolves twelve dependencies, including the chat web view and ChatState, so the web view and its
 * own dependencies are built before this agent.
 */
private inline fun createChatAgent(scope: Scope, params: ParametersHolder) = ChatAgent(
    stageConfig = scope.get<StageConfig>(),
    authProvider = scope.get<AuthProvider>(),
    observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
    chatState = scope.get<ChatState>(),
    chatSettingsDao = scope.get<ChatSettingsDao>(),
    chatWebView = scope.get<ChatWebView>(),
    questionRequestIds = scope.get<QuestionRequestIds>(),
    processedOperations = scope.get<ProcessedOperations>(),
    observeCoreRenderRequestsUseCase = scope.get<ObserveCoreRenderRequestsUseCase>(),
    observeConnectionStateCircuitBreakerUseCase = scope.get<ObserveConnectionStateCircuitBreakerUseCase>(),
    textToSpeechPlayer = scope.get<TextToSpeechPlayer>(),
    dataPlatformEvents = scope.get<DataPlatformEvents>(),
)
