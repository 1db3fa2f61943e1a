/*
 * Registers the desktop app's Koin dependency definitions: device helpers, storage DAOs, state
 * handlers, log layouts and analytics state. Singles are built once and shared, while factories
 * build a new object on each lookup. The core SDK state handler is picked at lookup time from the
 * persisted product type. Both log layouts share one coroutine scope that the module creates
 * itself.
 */
package org.nortador.desktopapp

import java.awt.Robot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.recommendations.RecommendationSettingsDaoImpl
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.modernimpl.ApplicationVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.ChatSettingsDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FirmwareVersionMetaDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.FtueDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.LoggingEventDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PersistentConfigDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.ShortcutDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.TokenDataDaoModernImpl
import org.nortador.desktopapp.view.wrapper.impl.DesktopWrapperImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

/**
 * The logback scope uses a SupervisorJob, so one failed child coroutine does not cancel the other
 * layouts' work.
 */
val desktopAppModule = module {

    // Shared by the log layouts below
    val logbackCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Koin singles are lazy, so the AWT Robot is only created on first lookup, and its constructor
    // throws in a headless environment.
    single { Robot() }

    // The host OS value is read once, when the single is first resolved.
    single { DesktopWrapperImpl(HostOS.hostOs) }

    /*
     * Storage
     */
    singleOf(::DeviceDataDaoModernImpl) bind DeviceDataDao::class

    // bind lets callers ask for the DAO interface, and singleOf fills the constructor arguments
    // from the container.
    singleOf(::TokenDataDaoModernImpl) bind TokenDataDao::class

    // With no bind, this DAO can only be resolved by its concrete class.
    singleOf(::LoggingEventDaoModernImpl)

    singleOf(::PersistentConfigDaoModernImpl) bind PersistentConfigDao::class

    singleOf(::FtueDaoModernImpl)

    singleOf(::ChatSettingsDaoModernImpl)

    singleOf(::ShortcutDataDaoModernImpl)

    singleOf(::StateHandler)

    singleOf(::ApplicationVersionMetaDataDaoModernImpl)
    singleOf(::RecommendationSettingsDaoImpl)
    singleOf(::FirmwareVersionMetaDataDaoModernImpl)

    singleOf(::ProductTypeHandler)

    // Only available once the product type has been set to NEMO or SOLO
    factory {
        // As a factory, this reads the persisted config on every lookup and returns a fresh
        // handler each time.
        when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
            // The lambda resolves RestoreStateHook only when it is called, not when the handler is
            // built.
            ProductType.SOLO, ProductType.NEMO -> CoreSDKStateHandler(
                get<InternalBrowserAgent>(), get(), get(), get(), get(), get(), get(), get(),
                get(), get(), get(), get(), get(),
                { get<RestoreStateHook>().interruptDelay() }
            )
            // With UNDEFINED, every lookup throws, so callers must not ask for the handler before
            // a product type is stored.
            ProductType.UNDEFINED -> throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }

    /*
     * Log layouts
     */
    factory {
        // Each lookup builds a new layout, but all of them share the module's scope.
        val core = get<ClientCore>()
        val deviceDataDao = get<DeviceDataDao>()
        val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
        val stageConfig = get<StageConfig>()
        AppLogLayout(logbackCoroutineScope, core, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }

    // Same inputs as the app layout, but without ClientCore.
    factory {
        val deviceDataDao = get<DeviceDataDao>()
        val observeLoginStateUseCase = get<ObserveLoginStateUseCase>()
        val stageConfig = get<StageConfig>()
        MetricsLogLayout(logbackCoroutineScope, observeLoginStateUseCase, stageConfig, deviceDataDao)
    }

    single { AnalyticsContextState() }
}
