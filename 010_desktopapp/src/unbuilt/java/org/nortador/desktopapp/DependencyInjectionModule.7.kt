/*
 * Registers the desktop app's Koin bindings for timers, text-to-speech, login and connection
 * state, dongle state, reminders and the page-opening actions. Text-to-speech runs as a chain: a
 * NortadorTts client built from the stage config feeds a repository, which feeds a playable
 * factory, then the player, then the agent. Koin builds definitions only when they are first
 * requested, so the order of declaration does not matter. Every type fetched with get() must be
 * bound in some module loaded together with this one.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.coresdk.agent.impl.TimerAgent
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.timer.SetTimerVisibility
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl
import org.nortador.desktopapp.timer.TimerManagerImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

val desktopAppModule = module {
    single {
        // timerDao is passed through inject(), which hands over a Lazy that resolves the DAO only
        // when first read, while timerRinger and createTimer are resolved when the manager is
        // created.
        TimerManagerImpl(
            timerDao = inject(),
            timerRinger = get(),
            createTimer = get()
        )
    }
    // Each positional get() is resolved by the type of the matching constructor parameter.
    single { TimerAgent(get(), get(), get()) }

    // The client core is resolved anew on every call of the use case
    factory<ObserveCoreRenderRequestsUseCase> {
        // Because of factory, every injection gets a new lambda-based instance rather than a
        // shared one.
        ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
    }

    single<SetTimerVisibility> { SetTimerVisibilityImpl() }

    single<NortadorTts> {
        // The TTS URL is read once, when the client is first created, so later changes to the
        // stage config do not reach it.
        NortadorTtsImpl(get<StageConfig>().environmentConfig.ttsUrl)
    }

    single<TextToSpeechRepository> {
        // The token and language-tag lambdas query Koin on every call, so each request uses the
        // DAO's current access token; a null token throws an IllegalStateException with "Token not
        // available".
        TextToSpeechRepositoryImpl(
            nortadorTts = get(),
            getToken = {
                val accessToken = get<TokenDataDao>().get().accessToken
                accessToken ?: error("Token not available")
            },
            getLanguageTag = {
                get(named("language_tag"))
            },
            logger = null
        )
    }

    // The player, factory and repository are all singles, so the whole text-to-speech chain shares
    // one NortadorTts client.
    single<TextToSpeechPlayableFactory> {
        JvmTextToSpeechPlayableFactory(
            repository = get()
        )
    }

    single<TextToSpeechPlayer> {
        TextToSpeechPlayerImpl(
            textToSpeechPlayableFactory = get()
        )
    }

    single<TextToSpeechAgent> {
        TextToSpeechAgent(
            ttsPlayer = get()
        )
    }

    // Each of these singles builds its own CoroutineScope on Dispatchers.Default, so they share no
    // scope, and nothing in this module cancels them.
    single {
        ObserveLoginStateUseCaseImpl(
            tokenDataDao = get(),
            appScope = CoroutineScope(Dispatchers.Default)
        )
    }

    single<ObserveConnectionStateCircuitBreakerUseCase> {
        ObserveConnectionStateCircuitBreakerUseCaseImpl()
    }

    single {
        ObserveConnectionStateUseCaseImpl(
            coreClient = get(),
            appScope = CoroutineScope(Dispatchers.Default),
            observeCircuitBreakerUseCase = get()
        )
    }

    single<ObserveUserInputErrorEvents> {
        ObserveUserInputErrorEventsImpl()
    }

    single<DongleState> {
        // The parameter named dispatcher receives a CoroutineScope here, not a dispatcher.
        DongleState(
            peerIdProvider = get(),
            dispatcher = CoroutineScope(Dispatchers.Default)
        )
    }

    single<ReminderAgent> {
        ReminderAgent()
    }

    // Unnamed arguments are resolved by their parameter types, and oAuth2Helper is passed by name.
    single { OpenLoginPageImpl(get(), get(), oAuth2Helper = get()) }
    single { OpenLogoutPageImpl(get(), oAuth2Helper = get()) }
    single { OpenPrivacyPolicyPageImpl(get()) }
    single { OpenTermsAndConditionsPageImpl(get()) }
    single { OpenTeacherToolkitPageImpl(get(), get(), get()) }
    single {
        // The six get() calls are matched to the constructor's six parameters by position and
        // resolved by type.
        OpenSupportInformationPageImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
