/*
 * Builds the desktop app's analytics logger, data platform events, token refresh provider,
 * recommendation tracker, startup hooks, screen resolution watcher and remote configuration, each
 * by resolving its collaborators with get from the Koin scope the function extends. Several
 * periods are read from StageConfig.applicationConfig as plain numbers and turned into
 * milliseconds through kotlin.time units. The hook composite receives a fixed list of hooks. Two
 * factories give their objects their own coroutine scopes on Dispatchers.IO.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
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
import org.nortador.desktopapp.startup.impl.KeyCodesHandlerCacheHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.state.StateHandler
import org.nortador.desktopapp.storage.TokenDataDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Factory functions that build the desktop app's analytics, data platform, token,
// recommendation, startup hook and remote configuration objects from the Koin scope.
private fun Scope.createDefaultAnalyticsLogger(inputs: ParametersHolder) =
    DefaultAnalyticsLoggerImpl("DesktopApp", get<AnalyticsContextState>())

/**
 * Resolves the AnalyticsLogger binding, not the default implementation directly, so events go
 * through whichever logger the scope provides.
 */
private fun Scope.createDataPlatformEvents(inputs: ParametersHolder) =
    DataPlatformEventsImpl(
        get<AnalyticsLogger>(),
    )

/**
 * The InstantHelper is built from the stage configuration, and the refresh token provider below
 * resolves it.
 */
private fun Scope.createInstantHelper(inputs: ParametersHolder) = InstantHelper(get<StageConfig>())

/**
 * Arguments are positional, so this order must match the RefreshTokenProviderImpl constructor
 * exactly.
 */
private fun Scope.createRefreshTokenProvider(inputs: ParametersHolder) =
    RefreshTokenProviderImpl(
        get<TokenDataDao>(),
        get<OAuth2Helper>(),
        get<StateHandler>(),
        get<InstantHelper>(),
    )

/**
 * inject() passes a lazy reference whose type is inferred from the constructor parameter, so it is
 * resolved on first use. The SupervisorJob keeps a failed child coroutine from cancelling the
 * tracker's other coroutines.
 */
private fun Scope.createRecommendationMetricTracker(inputs: ParametersHolder) = RecommendationMetricTrackerImpl(
    get<AnalyticsLogger>(),
    get<ObserveUserTranscriptionUseCase>(),
    inject(),
    CoroutineScope(SupervisorJob() + Dispatchers.IO),
)

/**
 * CheckForUpdatesHook and FirmwareUpdatesSyncHook are built inline because they take periods
 * computed from config. For example, checkForUpdatesPeriod 60 gives 3,600,000 ms and
 * checkForFirmwareUpdatesHoursPeriod 24 gives 86,400,000 ms. The other hooks come from their own
 * bindings. The list order is the order HookComposite receives them.
 */
private fun Scope.createHookComposite(inputs: ParametersHolder) = HookComposite(
    listOf<Hook>(
        get<RestoreStateHook>(),
        CheckForUpdatesHook(
            get<StageConfig>(),
            get<UpdateService>(),
            get<RequestAttentionNotificationUseCase>(),
            get<StatusDiagnosticEvents>(),
            get<MsixInstallationInformation>(),
            get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds,
        ),
        FirmwareUpdatesSyncHook(
            get<StageConfig>(),
            get<RemoteConfig>(),
            get<FirmwareUpdateService>(),
            get<ObserveDongleConnectionStateUseCase>(),
            get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds,
        ),
        get<RCUFrozenCheckHook>(),
        get<ResourceUsageHook>(),
        get<ShortcutHook>(),
        get<FetchRemoteConfigHook>(),
        get<RCUBatteryLevelHook>(),
        get<SetMacOsStartupItemOneShotHook>(),
        get<KeyCodesHandlerCacheHook>(),
    )
)

/**
 * authWorkerSchedule is read as minutes. For example, 15 becomes 900,000 ms.
 */
private fun Scope.createRestoreStateHook(inputs: ParametersHolder) = RestoreStateHook(
    get<RefreshTokenProvider>(),
    get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds,
)

/**
 * Watches the key event propagator with a fixed 30-second window, which is 30,000 ms. It also
 * receives restart, USB remote info, crash reporting and thread dump collaborators.
 */
private fun Scope.createRcuFrozenCheckHook(inputs: ParametersHolder) = RCUFrozenCheckHook(
    get<KeyEventProcessor>().keyEventPropagator,
    30.seconds.inWholeMilliseconds,
    get<RestartFunction>(),
    get<USBStaticRemoteInfoProvider>(),
    get<CrashReporter>(),
    get<ThreadDumpRecorder>(),
    {
        // Wrapping the exit in a lambda means constructing the hook never exits. The app leaves
        // with ExitStatus.RcuFrozen and the frozen-remote dialog text only when the hook invokes
        // the lambda.
        AppErrorExit.exitWithDialog(
            ExitStatus.RcuFrozen,
            Strings.DIALOG_RCU_FROZEN_MESSAGE,
        )
    },
)

/**
 * CoroutineScope adds a plain Job when none is given, so a failing child coroutine cancels this
 * watcher's whole scope.
 */
private fun Scope.createScreenResolutionWatcher(inputs: ParametersHolder) =
    ScreenResolutionWatcher(HostOS, CoroutineScope(Dispatchers.IO))

/**
 * RemoteConfig wraps the feature flags service. FirmwareUpdatesSyncHook and FetchRemoteConfigHook
 * both resolve it.
 */
private fun Scope.createRemoteConfig(inputs: ParametersHolder) = RemoteConfig(
    get<FeatureFlagsService>()
)

/**
 * The fetch hook gets the login state use case together with the remote and stage configuration.
 */
private fun Scope.createFetchRemoteConfigHook(inputs: ParametersHolder) = FetchRemoteConfigHook(
    get<RemoteConfig>(),
    get<StageConfig>(),
    get<ObserveLoginStateUseCase>()
)
