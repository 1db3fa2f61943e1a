package org.nortador.desktopapp

import kotlin.collections.listOf
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.startup.impl.UserActivityTrackingHook
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Koin definitions for the instant helper, the refresh token provider, the recommendation
// metric tracker, the startup hook composite, the restore state hook, the RCU frozen check
// hook, the remote configuration and the fetch remote config hook.
val desktopAppModule: Module = module {
    single { InstantHelper(get<StageConfig>()) }

    // Registered under the implementation class; the DAO, OAuth helper, state handler and clock
    // helper are resolved once, when it is first built.
    single {
        RefreshTokenProviderImpl(
            get<TokenDataDao>(),
            get<OAuth2Helper>(),
            get<StateHandler>(),
            get<InstantHelper>()
        )
    }

    single {
        // inject() yields a Koin Lazy, so that dependency is resolved on first use rather than
        // while this single is built.
        RecommendationMetricTrackerImpl(
            get<AnalyticsLogger>(),
            get<ObserveUserTranscriptionUseCase>(),
            inject(),
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
    }

    // Only these two hooks are built inline, so neither can be resolved from Koin elsewhere; the
    // rest are the shared singles. The list keeps the order written here.
    single {
        HookComposite(
            listOf<Hook>(
                get<RestoreStateHook>(),
                CheckForUpdatesHook(
                    get<StageConfig>(),
                    get<UpdateService>(),
                    get<RequestAttentionNotificationUseCase>(),
                    get<StatusDiagnosticEvents>(),
                    get<MsixInstallationInformation>(),
                    get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds
                ),
                FirmwareUpdatesSyncHook(
                    get<StageConfig>(),
                    get<RemoteConfig>(),
                    get<FirmwareUpdateService>(),
                    get<ObserveDongleConnectionStateUseCase>(),
                    get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds
                ),
                get<RCUFrozenCheckHook>(),
                get<ShortcutHook>(),
                get<FetchRemoteConfigHook>(),
                get<RCUBatteryLevelHook>(),
                get<SetMacOsStartupItemOneShotHook>(),
                get<UserActivityTrackingHook>()
            )
        )
    }

    single {
        // authWorkerSchedule is read as minutes, so 15 gives 900,000 ms.
        RestoreStateHook(
            get<RefreshTokenProvider>(),
            get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
        )
    }

    single {
        RCUFrozenCheckHook(
            get<KeyEventProcessor>().keyEventPropagator,
            30.seconds.inWholeMilliseconds,
            get<RestartFunction>(),
            get<USBStaticRemoteInfoProvider>(),
            get<CrashReporter>(),
            get<ThreadDumpRecorder>()
        ) {
            // The remote stopped responding: quit with an error dialog.
            AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE)
        }
    }

    // One shared instance, so the config that FetchRemoteConfigHook fetches is the same object
    // FirmwareUpdatesSyncHook receives.
    single { RemoteConfig(get<FeatureFlagsService>(), get<EncryptedFeatureFlagsDao>()) }

    single {
        FetchRemoteConfigHook(
            get<RemoteConfig>(),
            get<StageConfig>(),
            get<ObserveLoginStateUseCase>()
        )
    }
}
