package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

// Private factory helpers of the Koin module that build the device, chat,
// login and speech components from the scope's registered dependencies.

private fun Scope.createHidVendorEventsController(): HidVendorEventsController {
    return HidVendorEventsController(
        peerIdProvider = get(),
        nortadorDeviceRegistry = get(),
        deviceDataDao = get(),
        vendorEventsProcessor = get(),
        notifyHidInterfaceErrorUseCase = get()
    )
}

/**
 * The use case and StageConfig are resolved once, when this function runs, and are reused by every
 * request.
 */
private fun Scope.createLoginRequestBuilder(): suspend (RequestBuilder) -> Unit {
    val getAccessToken = get<ObserveLoginStateUseCase>()
    val stageConfig = get<StageConfig>()

    // The token is awaited on every request, so each request carries the current token rather than
    // one captured when the builder was made.
    return { requestBuilder: RequestBuilder ->
        val accessToken = getAccessToken.awaitAccessToken()
        requestBuilder.addHeader("authorization", "Bearer $accessToken")
        // The URL is read from stageConfig on each call, not fixed when the builder is made.
        requestBuilder.url(stageConfig.environmentConfig.cloudUrl)
    }
}

/**
 * Each call returns a new instance.
 */
private fun Scope.createQuestionRequestIds(): QuestionRequestIds = QuestionRequestIds()

private fun Scope.createQuestionRequestIdRecorder(): QuestionRequestIdRecorder {
    // The recorder shares state with other consumers only when QuestionRequestIds is registered as
    // a single instance.
    return QuestionRequestIdRecorder(get<QuestionRequestIds>())
}

private fun Scope.createChatAgent(): ChatAgent {
    val stageConfig = get<StageConfig>()
    val browserApplicationService = get<BrowserApplicationService>()
    val browserConnectionState = get<BrowserConnectionState>()
    return ChatAgent(
        stageConfig,
        get<BrowserSender>(),
        browserApplicationService,
        browserConnectionState,
        get<NortadorRestServicesClient>(),
        get<TextToSpeechPlayer>(),
        get<DataPlatformEvents>()
    )
}

private fun Scope.createSpeechSessionManager(): SpeechSessionManager {
    val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
    val localizationContextFlow = get<LocalizationService>().localizationContextFlow
    // Windows gets a new WASAPIAudioStreamAdapter on each call. Every other OS gets the same
    // shared DefaultAudioStreamAdapter.
    val audioStreamAdapter: AudioStreamAdapter = if (HostOS.hostOs == OS.WINDOWS) { WASAPIAudioStreamAdapter() } else { DefaultAudioStreamAdapter }
    val hasRecordPermissionsStateFlow = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
    val dongleConnectedStateFlow = get<DongleState>().isConnected()
    val transcriptionModeUseCaseResult = get<ObserveTranscriptionModeUseCase>()

    return SpeechSessionManager({
        // Resolved lazily, on each call of this lambda. The cast throws ClassCastException if the
        // registered ClientCore is not a PrimaryClientCore.
        get<ClientCore>() as PrimaryClientCore
    }, keyEventPropagator, localizationContextFlow, audioStreamAdapter, dongleConnectedStateFlow,
        hasRecordPermissionsStateFlow, transcriptionModeUseCaseResult, get<RemoteConfig>(), get<SpeechListenerLocator>())
}
