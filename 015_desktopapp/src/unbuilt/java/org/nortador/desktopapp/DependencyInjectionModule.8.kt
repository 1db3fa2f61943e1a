/*
 * Wires the desktop app's services into a Koin module. Each `single` entry is built once per Koin
 * container, when it is first requested, while the one `factory` entry builds a new object on
 * every request. Untyped get() calls resolve arguments by the constructor's parameter types, so
 * the definitions supplying them must be loaded into the same container. Several services each
 * receive a fresh CoroutineScope here, so their coroutines are not tied to each other's lifetime.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.ExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.extendedtimers.ExtendedTimersBL
import org.nortador.desktopapp.extendedtimers.TickerFactory
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase

// Koin definitions for the desktop app's timers, text-to-speech, login state and
// page-opening services, each built from the scope's dependencies.
val desktopAppModule = module {
    // This scope belongs to this agent alone, and CoroutineScope(...) adds a plain Job, so one
    // child coroutine failing with an uncaught exception cancels the whole scope.
    single<ExtendedTimersAgent> {
        ExtendedTimersAgent(
            get(),
            CoroutineScope(Dispatchers.Default)
        )
    }
    single<TickerFactory> {
        TickerFactory(
            CoroutineScope(Dispatchers.Default)
        )
    }
    // SupervisorJob lets one child coroutine fail without cancelling the others. Dispatchers.Main
    // runs them on the UI thread, which needs a Main dispatcher implementation on the classpath.
    single<ExtendedTimersBL> {
        ExtendedTimersBL(
            get(),
            get(),
            get(),
            get(),
            CoroutineScope(SupervisorJob() + Dispatchers.Main)
        )
    }

    // This is a factory rather than a single, so each request gets a new wrapper. The lambda looks
    // up ClientCore and reads renderStream only when it is invoked, not when the wrapper is built.
    factory<ObserveCoreRenderRequestsUseCase> {
        ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
    }
    // The TTS URL is read from StageConfig once, when this singleton is created, so later changes
    // to the config do not reach it.
    single<NortadorTtsImpl> {
        NortadorTtsImpl(get<StageConfig>().environmentConfig.ttsUrl)
    }
    single<TextToSpeechRepositoryImpl> {
        // Both providers run on each call rather than at construction, so they see the current
        // token and locale. provideToken throws IllegalStateException when the stored accessToken
        // is null.
        TextToSpeechRepositoryImpl(
            get(),
            provideToken = { get<TokenDataDao>().get().accessToken ?: error("Token not available") },
            provideLocaleIso = { get<LocalizationService>().localizationContextFlow.value.locale }
        )
    }

    // bind adds the interface as a second lookup key for the same instance, so
    // get<TextToSpeechPlayableFactory>() and get<JvmTextToSpeechPlayableFactory>() return one
    // object. The player on the next line is registered the same way.
    single<JvmTextToSpeechPlayableFactory> { JvmTextToSpeechPlayableFactory(get()) }.bind<TextToSpeechPlayableFactory>()
    single<TextToSpeechPlayerImpl> { TextToSpeechPlayerImpl(get()) }.bind<TextToSpeechPlayer>()
    single<TextToSpeechAgent> { TextToSpeechAgent(get()) }
    // Reads login state from the TokenDataDao that the TTS token provider above also resolves, on
    // its own Default-dispatcher scope.
    single<ObserveLoginStateUseCaseImpl> {
        ObserveLoginStateUseCaseImpl(get<TokenDataDao>(), scope = CoroutineScope(Dispatchers.Default))
    }
    single<ObserveConnectionStateCircuitBreakerUseCaseImpl> {
        ObserveConnectionStateCircuitBreakerUseCaseImpl()
    }

    // The two get() arguments are resolved by parameter type, and the scope between them is
    // created new for this singleton.
    single<ObserveConnectionStateUseCaseImpl> {
        ObserveConnectionStateUseCaseImpl(
            get(),
            CoroutineScope(Dispatchers.Default),
            get()
        )
    }

    single<ObserveUserInputErrorEventsImpl> {
        ObserveUserInputErrorEventsImpl()
    }

    // DongleState gets its own Default-dispatcher scope, so cancelling another service's scope
    // does not stop it.
    single<DongleState> {
        DongleState(get(), scope = CoroutineScope(Dispatchers.Default))
    }
    single<AnnotationsOverlayStateImpl> { AnnotationsOverlayStateImpl() }

    single<ReminderAgent> { ReminderAgent() }

    // Named arguments tie each resolved dependency to its parameter. All six page-opening
    // singletons take desktopWrapper, plus whichever helpers that page needs.
    single<OpenLoginPageImpl> {
        OpenLoginPageImpl(
            avatarStateManager = get(),
            desktopWrapper = get(),
            oAuth2Helper = get()
        )
    }
    single<OpenLogoutPageImpl> {
        OpenLogoutPageImpl(
            desktopWrapper = get(),
            oAuth2Helper = get()
        )
    }
    single<OpenPrivacyPolicyPageImpl> {
        OpenPrivacyPolicyPageImpl(
            desktopWrapper = get()
        )
    }
    single<OpenDiagnosticPageImpl> {
        OpenDiagnosticPageImpl(
            stageConfig = get(),
            desktopWrapper = get()
        )
    }
    single<OpenTermsAndConditionsPageImpl> {
        OpenTermsAndConditionsPageImpl(
            desktopWrapper = get()
        )
    }
    single<OpenTeacherToolkitPageImpl> {
        OpenTeacherToolkitPageImpl(
            desktopWrapper = get(),
            stageConfig = get(),
            restServicesClient = get()
        )
    }
}
