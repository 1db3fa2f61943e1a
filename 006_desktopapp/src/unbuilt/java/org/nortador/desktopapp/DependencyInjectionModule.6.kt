/*
 * Declares the desktop app's Koin definitions: single entries build one shared instance on first
 * request, and factory entries build a new one on every request. The state-handler factory picks
 * its implementation from the product type stored in persistent config each time it is resolved,
 * so that type must be set before any StateHandler is requested. Both log layouts share one IO
 * coroutine scope, created once when this module block runs. The analytics logger is registered
 * under its interface so later entries resolve that same instance.
 */
package org.nortador.desktopapp

import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.ptt.AudioStoreSpeechListener
import org.nortador.desktopapp.ptt.NoOpSpeechListener
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.timers.domain.ExtendedTimersBL

val desktopAppModule = module {
    // Shared by the log layouts below
    val logbackCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    single { ProductTypeHandler(get<StateHandler>(), get<PersistentConfigDao>(), get<InternalBrowserAgent>()) }

    single { ObserveUserTranscriptionUseCaseImpl(get<ClientCore>()) } bind ObserveUserTranscriptionUseCase::class
    // Being a single, this Main-dispatcher scope is created once, on first resolution, and is used
    // by that one instance.
    single { ObserveTranscriptionModeUseCaseImpl(get<RemoteConfig>(), CoroutineScope(Dispatchers.Main)) }
    single {
        // true selects the listener that stores recorded audio under the data directory
        val managers = mapOf(
            false to NoOpSpeechListener(),
            true to AudioStoreSpeechListener(
                Paths.get(getProperty<String>("datadir"), "audios").toAbsolutePath().toString(),
            ),
        )
        // Both listeners are built when this single is first resolved, so the "datadir" property
        // must be set by then; with datadir "/data/app" the audio path becomes "/data/app/audios".
        SpeechListenerLocator(
            managers,
            get<RemoteConfig>(),
        )
    }

    // As a factory, this reads the product type again on each request and returns a new
    // CoreSDKStateHandler every time, never a cached one.
    factory {
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            ProductType.SOLO, ProductType.NEMO -> CoreSDKStateHandler(
                get<InternalBrowserAgent>(),
                get<AuthProvider>(),
                get<KeyEventProcessor>(),
                get<PersistentConfigDao>(),
                get<TokenDataDao>(),
                get<ClientCore>(),
                get<AgentRepository>(),
                get<AnnotationsOverlayState>(),
                get<SpotlightOverlayState>(),
                get<ExtendedTimersBL>(),
                get<StageConfig>(),
                get<ShortcutService>(),
                get<LocalizationService>(),
                get<TranscriptionService>(),
            ) {
                // The hook is looked up only when this lambda runs, not when the handler is built.
                get<RestoreStateHook>().interruptDelay()
            }
            // Requesting this before the product type is set makes the get() call fail instead of
            // returning a handler.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }

    // Each request yields a new layout, but all of them run on the shared logbackCoroutineScope;
    // its SupervisorJob keeps one failed child coroutine from cancelling the others.
    factory {
        val clientCore = get<ClientCore>()
        val deviceDataDao = get<DeviceDataDao>()
        AppLogLayout(logbackCoroutineScope, clientCore, get<ObserveLoginStateUseCase>(), get<StageConfig>(), deviceDataDao)
    }

    // Uses the same shared scope and inputs as the app layout except ClientCore, which this layout
    // does not take.
    factory {
        val deviceDataDao = get<DeviceDataDao>()
        MetricsLogLayout(logbackCoroutineScope, get<ObserveLoginStateUseCase>(), get<StageConfig>(), deviceDataDao)
    }

    single { AnalyticsContextState() }
    // The bind lets get<AnalyticsLogger>() in later entries return this same instance.
    single { DefaultAnalyticsLoggerImpl("DesktopApp", get<AnalyticsContextState>()) } bind AnalyticsLogger::class
    single { DataPlatformEventsImpl(get<AnalyticsLogger>()) }
    single { InstantHelper(get<StageConfig>()) }

    single { RefreshTokenProviderImpl(get<TokenDataDao>(), get<OAuth2Helper>(), get<StateHandler>(), get<InstantHelper>()) }

    single {
        // inject() passes a lazy reference whose type is inferred from the constructor parameter,
        // so that dependency is resolved on first use, not here; the tracker also gets its own IO
        // scope with a SupervisorJob.
        RecommendationMetricTrackerImpl(
            get<AnalyticsLogger>(),
            get<ObserveUserTranscriptionUseCase>(),
            inject(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
    }
}
