/*
 * Builds the desktop app's components for Koin. Most functions here are Scope extensions that
 * construct one object and resolve its collaborators from the scope: get() resolves at once,
 * inject() returns a Lazy, and getAll() collects every definition of a type. Startup hooks are
 * gathered into one HookComposite. Periods read from StageConfig's applicationConfig, or fixed in
 * code, are converted to whole milliseconds before the hooks receive them.
 */
package org.nortador.desktopapp

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.impl.CheckForUpdatesHook
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.desktopapp.startup.impl.FirmwareUpdatesSyncHook
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.RCUFrozenCheckHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.state.DongleState
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase

/**
 * Gives the tracker its own CoroutineScope on Dispatchers.IO. The SupervisorJob keeps one failed
 * child coroutine from cancelling the others. The third argument is injected lazily, so it is
 * resolved only on first use.
 */
private fun Scope.recommendationMetricTracker(): RecommendationMetricTrackerImpl = RecommendationMetricTrackerImpl(
    get<AnalyticsLogger>(),
    get<ObserveUserTranscriptionUseCase>(),
    inject(),
    CoroutineScope(SupervisorJob() + Dispatchers.IO),
)

/**
 * Hooks are listed in this order. The update-check and firmware-sync hooks are built by the local
 * factory functions. The other hooks are resolved from the scope.
 */
private fun Scope.hookComposite(): HookComposite = HookComposite(
    listOf<Hook>(
        get<RestoreStateHook>(),
        checkForUpdatesHook(),
        firmwareUpdateSyncHook(),
        get<RCUFrozenCheckHook>(),
        get<ResourceUsageHook>(),
        get<ShortcutHook>(),
        get<FetchRemoteConfigHook>(),
        get<RCUBatteryLevelHook>(),
        get<SetMacOsStartupItemOneShotHook>(),
    )
)

/**
 * The second argument is authWorkerSchedule read as minutes and converted to milliseconds. For
 * example, 15 becomes 900,000.
 */
private fun Scope.restoreStateHook(): RestoreStateHook = RestoreStateHook(
    get(),
    get<StageConfig>().applicationConfig.authWorkerSchedule.toDuration(
        DurationUnit.MINUTES
    ).inWholeMilliseconds
)

/**
 * The final argument is checkForUpdatesPeriod read as minutes and converted to milliseconds.
 * Untyped get() calls take their types from the constructor parameters.
 */
private fun Scope.checkForUpdatesHook(): CheckForUpdatesHook = CheckForUpdatesHook(
    get<StageConfig>(),
    get(),
    get<RequestAttentionNotificationUseCase>(),
    get(),
    get(),
    get<StageConfig>().applicationConfig.checkForUpdatesPeriod.toDuration(
        DurationUnit.MINUTES
    ).inWholeMilliseconds
)

/**
 * The final argument is checkForFirmwareUpdatesHoursPeriod read as hours. For example, 24 becomes
 * 86,400,000 milliseconds.
 */
private fun Scope.firmwareUpdateSyncHook(): FirmwareUpdatesSyncHook = FirmwareUpdatesSyncHook(
    get<StageConfig>(),
    get<RemoteConfig>(),
    get(),
    get(),
    get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.toDuration(
        DurationUnit.HOURS
    ).inWholeMilliseconds
)

/**
 * The hook is fed the key event propagator and a fixed 30-second window, which is 30,000 ms. The
 * last argument is a lambda the hook can invoke later, rather than an action taken while it is
 * built.
 */
private fun Scope.rCUFrozenCheckHook(): RCUFrozenCheckHook = RCUFrozenCheckHook(
    get<KeyEventProcessor>().keyEventPropagator,
    30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
    get(),
    get(),
    get(),
    get(),
    // Shows the frozen-remote dialog and exits the app
    { AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE) }
)

/**
 * RemoteConfig is built only from the FeatureFlagsService in scope.
 */
private fun Scope.remoteConfig(): RemoteConfig = RemoteConfig(
    get<FeatureFlagsService>(),
)

private fun Scope.fetchRemoteConfigHook(): FetchRemoteConfigHook = FetchRemoteConfigHook(
    get(),
    get<StageConfig>(),
    get(),
)

private fun Scope.shortcutHook(): ShortcutHook = ShortcutHook(
    get(),
    get(),
    get(),
)

/**
 * Needs no scope lookup. The fixed one-minute period is passed as 60,000 ms.
 */
private fun resourceUsageHook(): ResourceUsageHook = ResourceUsageHook(
    1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
)

/**
 * The first collaborator is injected lazily. StageConfig and DongleState are resolved at once.
 */
private fun Scope.rcuBatteryLevelHook(): RCUBatteryLevelHook = RCUBatteryLevelHook(
    inject(),
    get<StageConfig>(),
    get<DongleState>(),
)

private fun Scope.setMacOsStartupItemOneShotHook(): SetMacOsStartupItemOneShotHook = SetMacOsStartupItemOneShotHook(
    get(),
)

/**
 * Each call creates a new MutableSharedFlow with default settings, so separate calls never share a
 * flow.
 */
private fun processedOperations(): ProcessedOperationsImpl = ProcessedOperationsImpl(
    MutableSharedFlow(),
)

/**
 * The repository receives every DesktopAppAgent definition visible from this scope. If none are
 * defined, it receives an empty list.
 */
private fun Scope.agentRepository(): AgentRepositoryImpl = AgentRepositoryImpl(
    getAll<DesktopAppAgent>(),
)
