/*
 * Registers the desktop app's objects with Koin, which fills each constructor argument by type
 * from this or other modules. Entries declared with single are built once on first request and
 * then reused, while entries declared with factory are rebuilt on every request. The state handler
 * factory reads the stored product type each time it is resolved and fails while that type is
 * undefined. Both log layout factories share one IO coroutine scope, created when the module
 * definition runs, while the recommendation tracker gets a scope of its own.
 */
package org.nortador.desktopapp

import java.nio.file.Paths
import kotlin.io.path.absolutePathString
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
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.ptt.AudioStoreSpeechListener
import org.nortador.desktopapp.ptt.NoOpSpeechListener
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal val desktopAppModule = module {
    // Dependency injection for desktop app
    single {
        ScreensConfigurationDaoImpl(get())
    }

    single {
        ProductTypeHandler(
            stateHandler = get(),
            persistentConfigDao = get(),
            internalBrowserAgent = get()
        )
    }

    single {
        ObserveUserTranscriptionUseCaseImpl(get())
    }

    single {
        // Since this is a single, the Main-dispatcher scope is created only once and lives as long
        // as the Koin container.
        ObserveTranscriptionModeUseCaseImpl(get(), CoroutineScope(Dispatchers.Main))
    }

    single<SpeechListenerLocator> {
        // The listeners are keyed by Boolean: true maps to the listener that stores audio under
        // audioDir, and false maps to the no-op one.
        val key = true
        // The "datadir" Koin property must be present when this single is first resolved; for a
        // datadir of /data/app, the audio directory becomes the absolute path /data/app/audios.
        val audioDir = Paths.get(getProperty<String>("datadir"), "audios").absolutePathString()

        SpeechListenerLocator(
            speechListeners = mapOf(
                !key to NoOpSpeechListener(),
                key to AudioStoreSpeechListener(audioDir)
            ),
            remoteConfig = get()
        )
    }

    factory {
        // Because this is a factory, the product type is read from the persistent config on every
        // resolution, so a type saved later is picked up by the next request.
        val configParamsResource = get<PersistentConfigDao>().get().productType.getOrDefault()
        // RestoreStateHook is looked up only when the handler calls this lambda, not when the
        // handler is built.
        val delayProvider: () -> Unit = { get<RestoreStateHook>().interruptDelay() }
        when (configParamsResource) {
            ProductType.SOLO, ProductType.NEMO -> CoreSDKStateHandler(
                internalBrowserAgent = get<InternalBrowserAgent>(),
                authProvider = get(),
                keyEventProcessor = get(),
                configDao = get(),
                tokenDataDao = get(),
                clientCore = get(),
                stageConfig = get(),
                shortcutService = get(),
                localizationService = get(),
                delayProvider = delayProvider,
                transcriptionService = get()
            )

            // Resolution fails with a plain Exception until a product type has been chosen, so
            // callers must store SOLO or NEMO before requesting the handler.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }

    // Shared scope for the log layouts
    val logbackCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // logbackCoroutineScope is created once, when the module block runs, and every AppLogLayout
    // and MetricsLogLayout instance shares it; its SupervisorJob stops one failed child coroutine
    // from cancelling the others.
    factory {
        val clientCore = get<ClientCore>()
        val deviceDataDao = get<DeviceDataDao>()
        val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
        val stageConfig = get<StageConfig>()
        AppLogLayout(logbackCoroutineScope, clientCore, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }

    // Takes the same dependencies as AppLogLayout, minus ClientCore.
    factory {
        val deviceDataDao = get<DeviceDataDao>()
        val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
        val stageConfig = get<StageConfig>()
        MetricsLogLayout(logbackCoroutineScope, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }

    single {
        AnalyticsContextState()
    }

    single {
        // bind also registers this single as AnalyticsLogger, so requests for either type return
        // the same instance.
        DefaultAnalyticsLoggerImpl("DesktopApp", get())
    } bind (AnalyticsLogger::class)

    single {
        DataPlatformEventsImpl(get())
    }

    single {
        InstantHelper(get())
    }

    single {
        RefreshTokenProviderImpl(get(), get(), get(), get())
    }

    single {
        // inject() passes a lazy reference, so that dependency is resolved only when the tracker
        // first uses it; the tracker also gets an IO scope separate from the one the log layouts
        // share.
        RecommendationMetricTrackerImpl(
            get(),
            get(),
            inject(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }
}
