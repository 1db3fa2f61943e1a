/*
 * Builds the Koin module that wires the desktop app's state handlers, transcription use cases, log
 * layouts, analytics, token refresh and recommendation tracking. A `single` definition is built
 * once per Koin context and then reused, while a `factory` definition builds a new instance on
 * every `get`. The CoreSDK state handler is chosen at resolution time from the persisted product
 * type. The two log layouts share one coroutine scope that belongs to the module.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
import org.nortador.desktopapp.coresdk.chat.ChatState
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.extendedtimers.ExtendedTimersState
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionService
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase

/**
 * `module` runs this block once, when the module is built, so `logbackCoroutineScope` is created a
 * single time and every layout instance made later captures that same scope.
 */
val desktopAppModule =
    module {
        // Scope shared by the log layouts
        val logbackCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** State Handlers */
        single {
            // This is a singleton, so every consumer shares one handler, built from the app-wide
            // state handler, persisted config and browser agent.
            ProductTypeHandler(
                get<StateHandler>(),
                get<PersistentConfigDao>(),
                get<InternalBrowserAgent>(),
            )
        }

        single { ObserveUserTranscriptionUseCaseImpl(get<ClientCore>()) }

        single {
            // Because the definition is `single`, the Main-dispatcher scope created here is made
            // once and lives as long as the Koin context.
            ObserveTranscriptionModeUseCaseImpl(
                get<RemoteConfig>(),
                CoroutineScope(Dispatchers.Main),
            )
        }

        /** CoreSDK State Handlers */
        factory {
            // The persisted config is read on every resolution, so a change to the product type
            // takes effect on the next `get` and not on handlers already built.
            when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
                // SOLO and NEMO produce an identically built handler; no product-specific wiring
                // happens here.
                ProductType.SOLO, ProductType.NEMO ->
                    CoreSDKStateHandler(
                        get<InternalBrowserAgent>(),
                        get<AuthProvider>(),
                        get<KeyEventProcessor>(),
                        get<PersistentConfigDao>(),
                        get<TokenDataDao>(),
                        get<ClientCore>(),
                        get<AgentRepository>(),
                        get<ChatState>(),
                        get<AnnotationsOverlayState>(),
                        get<ExtendedTimersState>(),
                        get<StageConfig>(),
                        get<ShortcutService>(),
                        get<LocalizationService>(),
                        get<TranscriptionService>(),
                    ) {
                        // The `get` inside this trailing lambda runs only when the handler invokes
                        // the lambda, so `RestoreStateHook` is looked up at that moment, not when
                        // the handler is constructed.
                        get<RestoreStateHook>().interruptDelay()
                    }
                // Until a product type is stored, resolving this handler fails instead of
                // returning a default.
                ProductType.UNDEFINED ->
                    throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
            }
        }

        /** Loggers */
        factory {
            // Each resolution creates a new `AppLogLayout` with freshly resolved dependencies, but
            // all of them run their work on the shared `logbackCoroutineScope`.
            val clientCore = get<ClientCore>()
            val deviceDataDao = get<DeviceDataDao>()
            val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
            val stageConfig = get<StageConfig>()
            AppLogLayout(logbackCoroutineScope, clientCore, observeLoginStateUseCase, stageConfig, deviceDataDao)
        }

        factory {
            val deviceDataDao = get<DeviceDataDao>()
            val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
            val stageConfig = get<StageConfig>()
            // This layout uses the same shared scope as the app layout, but it takes no
            // `ClientCore`.
            MetricsLogLayout(logbackCoroutineScope, observeLoginStateUseCase, stageConfig, deviceDataDao)
        }

        /** Analytics */
        single { AnalyticsContextState() }

        // One logger, tagged "DesktopApp", is shared app-wide and holds the singleton
        // `AnalyticsContextState` created just above.
        single { DefaultAnalyticsLoggerImpl("DesktopApp", get<AnalyticsContextState>()) }

        single { DataPlatformEventsImpl(get<AnalyticsLogger>()) }

        /** General  */
        single { InstantHelper(get<StageConfig>()) }

        single {
            // Being `single`, one provider owns token refresh for the whole app, combining stored
            // tokens, the OAuth2 helper, app state and the stage-aware `InstantHelper`.
            RefreshTokenProviderImpl(
                get<TokenDataDao>(),
                get<OAuth2Helper>(),
                get<StateHandler>(),
                get<InstantHelper>(),
            )
        }

        single {
            // `inject()` passes a lazy dependency, whose type is inferred from the constructor
            // parameter and resolved on first access. The tracker's own IO scope uses a
            // `SupervisorJob`, so one failed child coroutine does not cancel the others.
            RecommendationMetricTrackerImpl(
                get<AnalyticsLogger>(),
                get<ObserveUserTranscriptionUseCase>(),
                inject(),
                CoroutineScope(SupervisorJob() + Dispatchers.IO),
            )
        }
    }
