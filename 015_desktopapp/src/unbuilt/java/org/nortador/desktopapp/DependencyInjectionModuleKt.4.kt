/*
 * Declares the desktop app's Koin module, which wires chat state, the chat web view and its
 * bridge, the chat agent and push-to-talk speech handling into one container. Each `single` entry
 * builds its object once, on first request, and every plain `get()` is resolved from the
 * constructor's parameter type. Calls to `bind` let callers ask for an interface and receive that
 * same instance.
 */
package org.nortador.desktopapp

import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.PrimaryClientCore
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.ChatAgent
import org.nortador.desktopapp.coresdk.chat.ChatStateFlow
import org.nortador.desktopapp.coresdk.chat.ChatStateFlowUpdater
import org.nortador.desktopapp.coresdk.chat.ChatStateUpdater
import org.nortador.desktopapp.coresdk.chat.QuestionRequestIdRecorder
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewBridgeImpl
import org.nortador.desktopapp.coresdk.chat.impl.ChatWebViewListenerImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.view.chat.ChatWebView
import org.nortador.desktopapp.view.chat.ChatWebViewBridge
import org.nortador.desktopapp.view.chat.ChatWebViewListener
import org.nortador.desktopapp.view.chat.impl.kcef.ChatViewKcefImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

val desktopAppModule = module {
    //region Services

    single<QuestionRequestIdRecorder> {
        QuestionRequestIdRecorder(get())
    }

    single<ChatStateFlow> {
        ChatStateFlow()
    }

    // Requesting `ChatStateUpdater` returns this same `ChatStateFlowUpdater`, so both types share
    // one chat state.
    single<ChatStateFlowUpdater> {
        ChatStateFlowUpdater(get())
    }.bind<ChatStateUpdater>()

    single<ChatWebViewListenerImpl> {
        ChatWebViewListenerImpl(get())
    }.bind<ChatWebViewListener>()

    single<ChatWebViewBridgeImpl> {
        // The `get()` calls fill parameters by type. The last argument passes only the
        // localization flow, not the whole `LocalizationService`.
        ChatWebViewBridgeImpl(get(), get(), get(), get(), get(), get(), get(), get(), get(), get<LocalizationService>().localizationContextFlow)
    }.bind<ChatWebViewBridge>()

    single<ChatViewKcefImpl> {
        // The host OS comes straight from `HostOS`, not from the container. `inject()` hands over
        // a lazy reference that is resolved on first use, not while this singleton is being built.
        ChatViewKcefImpl(HostOS.hostOs, get(), get(), get(), get(), get(), get(), inject())
    }.bind<ChatWebView>()

    single<ChatAgent> {
        // The last argument gives the agent only the watcher's `criticalResolutionChanges` stream.
        ChatAgent(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get<LocalizationService>().localizationContextFlow, get(), get<ScreenResolutionWatcher>().criticalResolutionChanges)
    }.bind<InternalBrowserAgent>()

    single<SpeechSessionManager> {
        // Windows captures audio through WASAPI, every other OS uses the default adapter
        val audioStreamAdapter: AudioStreamAdapter = when (HostOS.hostOs) {
            // Each container gets a new WASAPI adapter, while `DefaultAudioStreamAdapter` is
            // referenced without a constructor call.
            OS.Windows -> WASAPIAudioStreamAdapter()
            else -> DefaultAudioStreamAdapter
        }
        // The lambda looks up `ClientCore` each time it runs and casts it, which throws
        // `ClassCastException` if the bound core is not a `PrimaryClientCore`. `isConnected()` is
        // called once, when this singleton is created.
        SpeechSessionManager(
            { get<ClientCore>() as PrimaryClientCore },
            get<KeyEventProcessor>().keyEventPropagator,
            get<LocalizationService>().localizationContextFlow,
            audioStreamAdapter,
            get<DongleState>().isConnected(),
            get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
            get<ObserveTranscriptionModeUseCase>(),
            get(),
        )
    }
    //endregion Services

}
