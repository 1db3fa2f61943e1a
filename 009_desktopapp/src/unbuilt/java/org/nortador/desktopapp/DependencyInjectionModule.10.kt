/*
 * Declares the Koin module that wires the desktop app's timers, text-to-speech, login,
 * connection-state and page-opening components from bindings defined here and elsewhere in the
 * container. Timers form one chain: a business-logic singleton feeds a core timers agent, which is
 * wrapped by the desktop agent. Text-to-speech forms another: client, repository, playable
 * factory, player, then agent, each resolved by the interface the next one requests. Most entries
 * are singletons, and several get their own coroutine scope on a background or main dispatcher.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.DesktopAppExtendedTimersAgent
import org.nortador.desktopapp.coresdk.agent.impl.ReminderAgent
import org.nortador.desktopapp.coresdk.agent.impl.TextToSpeechAgent
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.texttospeech.JvmTextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayableFactory
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayerImpl
import org.nortador.desktopapp.texttospeech.TextToSpeechRepository
import org.nortador.desktopapp.texttospeech.TextToSpeechRepositoryImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.timers.AlertSystem
import org.nortador.timers.ResourcesProvider
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL

val desktopAppModule = module {
    single {
        // The three untyped get() calls are resolved by the constructor's parameter types. This
        // scope runs on Dispatchers.Main, which needs a main-dispatcher implementation on the
        // classpath when coroutines are launched.
        ExtendedTimersBL(get(), get(), get(), CoroutineScope(Dispatchers.Main))
    }

    // ExtendedTimersAgent requires an ExtendedTimersBl.
    single {
        // Because ExtendedTimersBL is declared single, both lookups return the same instance.
        val extendedTimersBl1 = get<ExtendedTimersBL>()
        val extendedTimersBl2 = get<ExtendedTimersBL>()
        val alertSystem = get<AlertSystem>()
        // With ignoreUnknownKeys, decoding skips JSON fields that the target class lacks instead
        // of failing.
        val json = Json { ignoreUnknownKeys = true }
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        val resourceProvider = get<ResourcesProvider>()
        // The agent receives only the name strings of the handled keys, not the key objects.
        val keys = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name }

        val timersCoreAgent = ExtendedTimersAgent(
            extendedTimersBl2,
            alertSystem,
            json,
            coroutineScope,
            resourceProvider,
            keys,
            "OriginTimer",
            "1.3.2"
        )

        // The registered type is DesktopAppExtendedTimersAgent, so the inner ExtendedTimersAgent
        // is not in the container and can only be reached through this wrapper.
        DesktopAppExtendedTimersAgent(timersCoreAgent, extendedTimersBl1)
    }

    // The client core is resolved each time the render stream is requested.
    factory<ObserveCoreRenderRequestsUseCase> {
        ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
    }

    // bind exposes this singleton as NortadorTts, which is the type the repository below requests.
    single { NortadorTtsImpl(get<StageConfig>().environmentConfig.ttsUrl) } bind NortadorTts::class
    single {
        // The two lambdas defer the token and locale lookups until the repository calls them, so
        // each call sees the current values. A missing access token throws IllegalStateException.
        TextToSpeechRepositoryImpl(
            get<NortadorTts>(),
            { get<TokenDataDao>().get().accessToken ?: error("Token not available") },
            { get<LocalizationService>().localizationContextFlow.value.locale },
            null
        )
    } bind TextToSpeechRepository::class
    // This entry must be resolvable as TextToSpeechRepository, which the bind on the repository
    // provides.
    single { JvmTextToSpeechPlayableFactory(get<TextToSpeechRepository>()) } bind TextToSpeechPlayableFactory::class
    single { TextToSpeechPlayerImpl(get<TextToSpeechPlayableFactory>()) } bind TextToSpeechPlayer::class
    // The agent has no bind, so it is resolved by its concrete type.
    single { TextToSpeechAgent(get<TextToSpeechPlayer>()) }

    single {
        // inject() passes a Lazy that is resolved on first access, not while this singleton is
        // being built.
        ObserveLoginStateUseCaseImpl(get<TokenDataDao>(), inject(), CoroutineScope(Dispatchers.Default))
    }
    // The bind lets the get call in the next entry find this instance by its interface type.
    single { ObserveConnectionStateCircuitBreakerUseCaseImpl() } bind ObserveConnectionStateCircuitBreakerUseCase::class
    single {
        ObserveConnectionStateUseCaseImpl(
            get<ClientCore>(),
            CoroutineScope(Dispatchers.Default),
            get<ObserveConnectionStateCircuitBreakerUseCase>()
        )
    }
    single { ObserveUserInputErrorEventsImpl() }
    single { DongleState(get(), CoroutineScope(Dispatchers.Default)) }

    single { ReminderAgent() }

    single { OpenLoginPageImpl(get(), get(), get()) }
    single { OpenLogoutPageImpl(get(), get()) }
    single { OpenPrivacyPolicyPageImpl(get()) }
    single { OpenDiagnosticPageImpl(get(), get()) }
    single { OpenTermsAndConditionsPageImpl(get()) }
}
