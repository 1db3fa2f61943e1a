/*
 * Builds four desktop chat and speech components from a Koin scope by resolving each constructor
 * argument with scope.get(). Some arguments are single properties taken from a resolved service
 * rather than the service itself, such as the localization context flow, the resolution-change
 * stream and the dongle connection state. The speech manager also picks its audio adapter from the
 * host operating system.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewBridgeImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.view.chat.impl.kcef.ChatViewKcefImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

/**
 * The web view bridge gets only the localization context flow from LocalizationService, while
 * every other argument is resolved directly by its parameter type.
 */
private fun createChatWebViewBridge(
    scope: Scope,
    parameters: ParametersHolder
) = ChatWebViewBridgeImpl(
    authProvider = scope.get(),
    observeLoginState = scope.get(),
    deviceDataDao = scope.get(),
    chatSettingsDao = scope.get(),
    chatStateUpdater = scope.get(),
    internalBrowserAgent = scope.get(),
    textToSpeechPlayer = scope.get(),
    questionRequestIdRecorder = scope.get(),
    dataPlatformEvents = scope.get(),
    localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow,
)

/**
 * Builds the KCEF chat view; the host OS comes from HostOS.hostOs rather than from the scope.
 */
private fun createChatViewKcef(
    scope: Scope,
    parameters: ParametersHolder
): ChatViewKcefImpl {
    // coreRegistration is wrapped in lazy, so it is not resolved when the view is built but on its
    // first read, and then only once.
    return ChatViewKcefImpl(
        hostOs = HostOS.hostOs,
        stageConfig = scope.get(),
        chatWebViewBridge = scope.get(),
        chatWebViewListener = scope.get(),
        chatState = scope.get(),
        chatStateUpdater = scope.get(),
        coreRegistration = lazy { scope.get() }
    )
}

/**
 * The agent reads critical screen-resolution changes from the scope's ScreenResolutionWatcher,
 * next to the chat web view and login state.
 */
private fun createChatAgent(
    scope: Scope,
    parameters: ParametersHolder
) = ChatAgent(
    stageConfig = scope.get(),
    authProvider = scope.get(),
    observeLoginState = scope.get(),
    chatState = scope.get(),
    chatSettingsDao = scope.get(),
    chatWebView = scope.get(),
    questionRequestIds = scope.get(),
    processedOperations = scope.get(),
    observeCoreRenderRequests = scope.get(),
    observeConnectionStateCircuitBreaker = scope.get(),
    textToSpeechPlayer = scope.get(),
    localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow,
    dataPlatformEvents = scope.get(),
    criticalResolutionChanges = scope.get<ScreenResolutionWatcher>().criticalResolutionChanges,
)

/**
 * clientCore is a lambda, so the lookup and cast run on each call rather than at construction, and
 * a core that is not a PrimaryClientCore throws ClassCastException then.
 */
private fun createSpeechSessionManager(
    scope: Scope,
    parameters: ParametersHolder
) = SpeechSessionManager(
    // The core is registered as ClientCore but the session manager needs the primary one
    clientCore = { scope.get<ClientCore>() as PrimaryClientCore },
    keyEventPropagator = scope.get<KeyEventProcessor>().keyEventPropagator,
    localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow,
    audioStreamAdapter = when (HostOS.hostOs) {
        // On Windows each manager gets a new WASAPI adapter, and on every other OS the same
        // DefaultAudioStreamAdapter value is passed.
        OS.Windows -> WASAPIAudioStreamAdapter()
        else -> DefaultAudioStreamAdapter
    },
    observeMicrophonePermissionsState = scope.get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
    connectionState = scope.get<DongleState>().isConnected,
    observeTranscriptionMode = scope.get<ObserveTranscriptionModeUseCase>(),
)
