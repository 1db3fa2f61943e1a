package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.plugins.compression.ContentEncoding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.tts.NortadorTts
import org.nortador.core.tts.NortadorTtsImpl
import org.nortador.core.tts.TtsHttpServiceImpl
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
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenProxyCredentialsConfigurationImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.timers.agent.ExtendedTimersAgent
import org.nortador.timers.domain.ExtendedTimersBL
import org.nortador.timers.domain.TickerFactory

// Koin definitions for the timers, text-to-speech, login, connection and device-state objects.
val desktopAppModule = module {

    // region Operations
    single { TickerFactory(CoroutineScope(Dispatchers.Default)) }

    // This scope runs on Dispatchers.Main, which needs a UI main-dispatcher module on the
    // classpath. Without one, work started in it fails with IllegalStateException.
    single<ExtendedTimersBL> {
        ExtendedTimersBL(
            tickerFactory = get(),
            provider = get(),
            soundEffectPlayer = get(),
            scope = CoroutineScope(Dispatchers.Main)
        )
    }
    // endregion

    // region Agents
    single<DesktopAppExtendedTimersAgent> {
        // The alarm is stopped by the names of HANDLED_KEYS_ON_TIMER_RING, so renaming those
        // entries changes which keys stop it.
        DesktopAppExtendedTimersAgent(
            extendedTimersBL = get(),
            timersAgent = ExtendedTimersAgent(
                extendedTimersOperation = get(),
                alertSystem = get(),
                json = Json {
                    // Unknown JSON keys are skipped rather than failing decoding, so payloads with
                    // extra fields still parse.
                    ignoreUnknownKeys = true
                },
                scope = CoroutineScope(Dispatchers.Default),
                resourcesProvider = get(),
                stopAlarmKeys = DesktopAppExtendedTimersAgent.HANDLED_KEYS_ON_TIMER_RING.map { it.name },
                userHasNoTimers = "OriginTimer",
                version = "1.3.2"
            )
        )
    }

    // endregion

    // region State
    factory<ObserveCoreRenderRequestsUseCase> {
        // A factory, so each resolution returns a new use case that looks up ClientCore's
        // renderStream when invoked.
        ObserveCoreRenderRequestsUseCase { get<ClientCore>().renderStream }
    }

    // region TTS
    single {
        val ttsUrl = get<StageConfig>().environmentConfig.ttsUrl
        // use a client with decompression for TTS usages.
        val decompressingHttpClient = get<HttpClient>().config {
            install(ContentEncoding) {
                gzip()
                deflate()
            }
        }
        // The same ttsUrl is handed to both NortadorTtsImpl and its HTTP service.
        NortadorTtsImpl(
            baseUrl = ttsUrl,
            ttsService = TtsHttpServiceImpl(
                baseUrl = ttsUrl,
                httpClient = decompressingHttpClient
            )
        )
    } bind NortadorTts::class
    single {
        // Both providers are lambdas, so the token and locale are read on each call, not at
        // creation. A missing access token throws IllegalStateException.
        TextToSpeechRepositoryImpl(
            nortadorTts = get(),
            tokenProvider = {
                get<TokenDataDao>().get().accessToken
                    ?: error("Token not available")
            },
            localeProvider = {
                get<LocalizationService>().localizationContextFlow.value.locale
            }
        )
    } bind TextToSpeechRepository::class

    single { JvmTextToSpeechPlayableFactory(get()) } bind TextToSpeechPlayableFactory::class

    single { TextToSpeechPlayerImpl(get()) } bind TextToSpeechPlayer::class

    single { TextToSpeechAgent(get()) }

    // endregion

    // endregion

    // region Use Cases
    single {
        // refreshTokenProvider uses inject(), so its dependency is resolved lazily on first access
        // rather than when this single is built.
        ObserveLoginStateUseCaseImpl(
            tokenDataDao = get(),
            refreshTokenProvider = inject(),
            scope = CoroutineScope(Dispatchers.Default)
        )
    }

    single {
        ObserveConnectionStateCircuitBreakerUseCaseImpl()
    } bind ObserveConnectionStateCircuitBreakerUseCase::class

    single {
        ObserveConnectionStateUseCaseImpl(
            coreClient = get(),
            scope = CoroutineScope(Dispatchers.Default),
            observeConnectionStateCircuitBreakerUseCase = get()
        )
    }

    single {
        ObserveUserInputErrorEventsImpl()
    }

    single {
        DongleState(
            peerIdProvider = get(),
            scope = CoroutineScope(Dispatchers.Default)
        )
    }
    single { ReminderAgent() }

    // endregion

    // region Use Cases
    single { OpenLoginPageImpl(get(), get(), get()) }
    // The scope is looked up under the "viewModelScope" qualifier, and an unqualified get() would
    // not match it.
    single { OpenProxyCredentialsConfigurationImpl(get(named("viewModelScope")), get(), get()) }
    single { OpenLogoutPageImpl(get(), get()) }
    // endregion
}
