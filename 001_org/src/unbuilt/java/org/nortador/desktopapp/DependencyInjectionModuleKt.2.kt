package org.nortador.desktopapp

import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.ptt.AudioStoreSpeechListener
import org.nortador.desktopapp.ptt.NoOpSpeechListener
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.EncryptedFeatureFlagsDaoImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ScreensConfigurationDaoImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl

val desktopAppModule = module {
    // Scope shared by the log layouts
    val logbackCoroutineScope = CoroutineScope(Dispatchers.IO)

    single { ShortcutDataDaoImpl(get(), get()) }
    single { EncryptedFeatureFlagsDaoImpl(get()) }
    single { ApplicationVersionMetaDataDaoImpl(get()) }
    single { RecommendationSettingsDaoImpl(get()) }
    single { FirmwareVersionMetaDataDaoImpl(get()) }
    single { ScreensConfigurationDaoImpl(get()) }
    single { ProductTypeHandler(get(), get(), get()) }

    single { ObserveUserTranscriptionUseCaseImpl(get()) }
    // This scope runs on Dispatchers.Main, so a Main dispatcher must be available when it is used.
    single { ObserveTranscriptionModeUseCaseImpl(get(), CoroutineScope(Dispatchers.Main)) }

    single {
        // The Boolean key picks the listener. false gives a no-op, and true stores audio under
        // "<datadir>/audios". The "datadir" property must be set before this single is first
        // created.
        val locator = SpeechListenerLocator(
            mapOf(
                false to NoOpSpeechListener(),
                true to AudioStoreSpeechListener(Paths.get(getProperty<String>("datadir"), "audios").toAbsolutePath().toString())
            ),
            get()
        )
        locator
    }
    factory {
        // A factory rather than a single, so the product type is read from the persisted config on
        // every resolution. The StateHandler therefore follows the current setting instead of the
        // first one seen.
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            ProductType.SOLO, ProductType.NEMO -> CoreSDKStateHandler(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                {
                    // RestoreStateHook is looked up only when the callback runs, not when the
                    // handler is built.
                    get<RestoreStateHook>().interruptDelay()
                }
            )
            // Resolving StateHandler while the product type is still UNDEFINED throws, so it must
            // be set to SOLO or NEMO first.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    } bind StateHandler::class

    // Log layouts
    factory { AppLogLayout(
        logbackCoroutineScope = logbackCoroutineScope,
        clientState = get(),
        deviceDataDao = get(),
        observeLoginStateUseCase = get(),
        stageConfig = get(),
    ) }
    // Each layout is a fresh instance, but all of them share the one scope created with the
    // module.
    factory { MetricsLogLayout(
        logbackCoroutineScope = logbackCoroutineScope,
        deviceDataDao = get(),
        observeLoginState = get(),
        stageConfig = get()
    ) }

    single { AnalyticsContextState() }
    single { DefaultAnalyticsLoggerImpl("DesktopApp", get()) }
    single { DataPlatformEventsImpl(get()) }
}
