/*
 * Builds the desktop app's Koin module, which wires cloud request setup, chat and push-to-talk
 * speech. One factory yields a suspending RequestBuilder lambda, and every other entry is a
 * single. Each single is built lazily on its first lookup and pulls its collaborators from the
 * same container. Any collaborator not declared elsewhere in the graph makes that lookup throw at
 * runtime.
 */
package org.nortador.desktopapp

import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIds
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

// Koin definitions for the request builder, question request ids, chat agent and
// speech session manager.
@Suppress("TooManyFunctions", "unused")
val desktopAppModule = module {

    // The binding key is this exact function type, so consumers must request suspend
    // RequestBuilder.() -> Unit to receive it. Each lookup builds a new lambda.
    factory<suspend RequestBuilder.() -> Unit> {
        // Both lookups run once per factory call and are captured by the lambda. Each time the
        // lambda is invoked, it suspends until the login state yields a token.
        val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
        val stageConfig = get<StageConfig>()
        // Authorizes each cloud request with the current access token.
        val requestBuilder: suspend RequestBuilder.() -> Unit = {
            val accessToken = observeLoginStateUseCase.awaitAccessToken()
            addHeader("authorization", "Bearer $accessToken")

            url(stageConfig.environmentConfig.cloudUrl)
        }
        // The lambda is returned uninvoked. It runs only when a caller applies it to a
        // RequestBuilder.
        requestBuilder
    }

    single { QuestionRequestIds() }

    // get() resolves the QuestionRequestIds single above, so the recorder shares that one instance
    // with every other consumer.
    single { QuestionRequestIdRecorder(get()) }

    single {
        val config: StageConfig = get()
        val applicationService: BrowserApplicationService = get()
        val browserConnectionState: BrowserConnectionState = get()
        val browserSender: BrowserSender = get()
        val nortadorHttpClient: NortadorRestServicesClient = get()
        val textToSpeechPlayer: TextToSpeechPlayer = get()
        val dataPlatformEvents: DataPlatformEvents = get()
        // Arguments are positional and browserSender precedes applicationService, unlike the
        // lookup order above. Any change must follow ChatAgent's parameter order.
        ChatAgent(
            config,
            browserSender,
            applicationService,
            browserConnectionState,
            nortadorHttpClient,
            textToSpeechPlayer,
            dataPlatformEvents
        )
    }

    single {
        // clientCoreFlow resolves ClientCore on every call and casts it, so a
        // non-PrimaryClientCore binding throws there. The other arguments are read once when the
        // single is created.
        SpeechSessionManager(
            clientCoreFlow = { get<ClientCore>() as PrimaryClientCore },
            keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator,
            localizationContextFlow = get<LocalizationService>().localizationContextFlow,
            audioStreamAdapter = when (HostOS.hostOs) {
                // The host OS is checked once, at creation. Windows gets a new WASAPI adapter, and
                // every other host uses the shared DefaultAudioStreamAdapter.
                OS.Windows -> WASAPIAudioStreamAdapter()
                else -> DefaultAudioStreamAdapter
            },
            hasRecordPermissions = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
            isDongleConnected = get<DongleState>().isConnected,
            observeTranscriptionModeUseCase = get<ObserveTranscriptionModeUseCase>(),
            remoteConfig = get<RemoteConfig>(),
            speechListenerLocator = get<SpeechListenerLocator>(),
        )
    }

}
