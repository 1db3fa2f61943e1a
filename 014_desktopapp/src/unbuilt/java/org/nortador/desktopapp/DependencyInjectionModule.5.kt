/*
 * Koin-style provider functions that build the desktop app's startup hooks and a few supporting
 * services from a Scope; the ParametersHolder argument is accepted by each but never read.
 * provideHookComposite gathers the hooks into one ordered list, constructing two of them inline
 * and resolving the rest by type through scope.get, so each of those hooks must be registered in
 * the same graph. Several hooks get their interval from StageConfig.applicationConfig, converted
 * from minutes or hours into milliseconds.
 */
package org.nortador.desktopapp

import kotlin.LazyThreadSafetyMode
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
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
import org.nortador.sharedui.res.Strings

private fun provideHookComposite(scope: Scope, params: ParametersHolder): HookComposite {
    // The list order is the order handed to HookComposite. The update-check period is read as
    // minutes (60 becomes 3,600,000 ms), and the firmware sync period is read as hours (24 becomes
    // 86,400,000 ms).
    return HookComposite(
        listOf<Hook>(
            scope.get<RestoreStateHook>(),
            CheckForUpdatesHook(
                stageConfig = scope.get(),
                updateService = scope.get(),
                requestAttentionNotificationUseCase = scope.get(),
                statusDiagnosticEvents = scope.get(),
                msixInstallationInformation = scope.get(),
                updateCheckIntervalMillis = scope.get<StageConfig>().applicationConfig.checkForUpdatesPeriod.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
            ),
            FirmwareUpdatesSyncHook(
                stageConfig = scope.get(),
                remoteConfig = scope.get(),
                firmwareUpdateService = scope.get(),
                observeDongleConnectionStateUseCase = scope.get(),
                firmwareSyncIntervalMillis = scope.get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.toDuration(DurationUnit.HOURS).inWholeMilliseconds
            ),
            scope.get<RCUFrozenCheckHook>(),
            scope.get<ResourceUsageHook>(),
            scope.get<ShortcutHook>(),
            scope.get<FetchRemoteConfigHook>(),
            scope.get<RCUBatteryLevelHook>(),
            scope.get<SetMacOsStartupItemOneShotHook>()
        )
    )
}

/**
 * authWorkerSchedule is treated as minutes, so a value of 15 gives an auth worker interval of
 * 900,000 ms.
 */
private fun provideRestoreStateHook(scope: Scope, params: ParametersHolder): RestoreStateHook {
    return RestoreStateHook(
        refreshTokenProvider = scope.get(),
        authWorkerIntervalMilliseconds = scope.get<StageConfig>().applicationConfig.authWorkerSchedule.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    )
}

/**
 * The key event timeout is fixed at 30 seconds (30,000 ms) rather than read from config. The
 * keyEventPropagator comes from the resolved KeyEventProcessor, not from the scope directly.
 */
private fun provideRCUFrozenCheckHook(scope: Scope, params: ParametersHolder): RCUFrozenCheckHook {
    return RCUFrozenCheckHook(
        keyEventPropagator = scope.get<KeyEventProcessor>().keyEventPropagator,
        keyEventTimeoutMillis = 30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
        restartFunction = scope.get(),
        usbStaticRemoteInfoProvider = scope.get(),
        crashReporter = scope.get(),
        threadDumpRecorder = scope.get()
    ) {
        // The trailing lambda is the hook's last constructor argument. When invoked, it leaves the
        // app through the error-exit dialog with the RcuFrozen status and the frozen-remote
        // message.
        AppErrorExit.exitWithDialog(
            exitStatus = ExitStatus.RcuFrozen,
            message = Strings.DIALOG_RCU_FROZEN_MESSAGE
        )
    }
}

/**
 * Each call creates a new CoroutineScope on the IO dispatcher that is independent of the Koin
 * scope. The HostOS object is passed as the host OS.
 */
private fun provideScreenResolutionWatcher(scope: Scope, params: ParametersHolder): ScreenResolutionWatcher {
    return ScreenResolutionWatcher(
        hostOs = HostOS,
        scope = CoroutineScope(Dispatchers.IO)
    )
}

/**
 * RemoteConfig is built from the feature flags service and the encrypted feature flags DAO, both
 * resolved by type.
 */
private fun provideRemoteConfig(scope: Scope, params: ParametersHolder): RemoteConfig {
    return RemoteConfig(
        featureFlagsService = scope.get(),
        encryptedFeatureFlagsDao = scope.get()
    )
}

private fun provideFetchRemoteConfigHook(scope: Scope, params: ParametersHolder): FetchRemoteConfigHook {
    return FetchRemoteConfigHook(
        remoteConfig = scope.get(),
        stageConfig = scope.get(),
        observeLoginStateUseCase = scope.get()
    )
}

private fun provideShortcutHook(scope: Scope, params: ParametersHolder): ShortcutHook {
    return ShortcutHook(
        shortcutService = scope.get(),
        instantHelper = scope.get(),
        observeLoginStateUseCase = scope.get()
    )
}

/**
 * This hook needs nothing from the scope, and its update interval is fixed at one minute (60,000
 * ms).
 */
private fun provideResourceUsageHook(scope: Scope, params: ParametersHolder): ResourceUsageHook {
    return ResourceUsageHook(
        updateInterval = 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    )
}

private fun provideRCUBatteryLevelHook(scope: Scope, params: ParametersHolder): RCUBatteryLevelHook {
    // scope.inject returns a synchronized Lazy, so the battery level dependency is resolved on
    // first access rather than when the hook is built.
    return RCUBatteryLevelHook(
        getBatteryLevel = scope.inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
        stageConfig = scope.get(),
        dongleState = scope.get()
    )
}

private fun provideSetMacOsStartupItemOneShotHook(
    scope: Scope,
    params: ParametersHolder
): SetMacOsStartupItemOneShotHook {
    // The hook's single dependency is resolved from the scope by its parameter type.
    return SetMacOsStartupItemOneShotHook(scope.get())
}

private fun provideProcessedOperationsImpl(scope: Scope, params: ParametersHolder): ProcessedOperationsImpl {
    // The flow is created with MutableSharedFlow's defaults, which means no replay and no extra
    // buffer, and a new one is made on each call.
    return ProcessedOperationsImpl(scope = MutableSharedFlow())
}

/**
 * getAll collects every registered DesktopAppAgent definition; if none are registered, the
 * repository receives an empty list.
 */
private fun provideAgentRepositoryImpl(scope: Scope, params: ParametersHolder): AgentRepositoryImpl {
    return AgentRepositoryImpl(
        agents = scope.getAll<DesktopAppAgent>()
    )
}
