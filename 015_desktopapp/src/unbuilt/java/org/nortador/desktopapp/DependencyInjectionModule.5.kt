/*
 * Builds the application's startup hooks and a few services as Koin factory functions on a Scope,
 * pulling each dependency from the container with get or inject. createHookComposite puts the
 * hooks into one HookComposite list in a fixed order, beginning with RestoreStateHook and ending
 * with SetMacOsStartupItemOneShotHook. CheckForUpdatesHook and FirmwareUpdatesSyncHook are built
 * inline, while the other hooks are resolved from the container. Periods held in StageConfig as
 * minutes or hours, and fixed periods written here, are converted to milliseconds with kotlin.time
 * before they reach a constructor.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.display.ScreenResolutionWatcher
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.ShortcutService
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
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase

// Koin factory functions that build the startup hooks and a few related services.

private fun Scope.createHookComposite(params: ParametersHolder): HookComposite = HookComposite(
    hooks = listOf(
        get<RestoreStateHook>(),
        CheckForUpdatesHook(
            stageConfig = get(),
            updateService = get(),
            requestAttentionNotificationUseCase = get(),
            statusDiagnosticEvents = get(),
            msixInstallationInformation = get(),
            periodicCheckMs = get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds
        ),
        FirmwareUpdatesSyncHook(
            stageConfig = get<StageConfig>(),
            remoteConfig = get<RemoteConfig>(),
            firmwareUpdateService = get(),
            observeDongleConnectionStateUseCase = get(),
            interval = get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds,
        ),
        get<RCUFrozenCheckHook>(),
        get<ResourceUsageHook>(),
        get<ShortcutHook>(),
        get<FetchRemoteConfigHook>(),
        get<RCUBatteryLevelHook>(),
        get<SetMacOsStartupItemOneShotHook>()
    )
)

/**
 * The refresh period is taken from authWorkerSchedule as minutes and converted to milliseconds;
 * for example, a value of 15 gives 900000 ms.
 */
private fun Scope.createRestoreStateHook(
    params: ParametersHolder
) = RestoreStateHook(
    refreshTokenProvider = get(),
    moduleWorkerRefreshPeriod = get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
)

/**
 * Only the processor's keyEventPropagator is handed over, not the KeyEventProcessor itself. The
 * 30-second poll becomes 30000 ms. exitFunction is a lambda, so the dialog and exit with
 * ExitStatus.RcuFrozen run only when the hook invokes it, not while this factory builds the hook.
 */
private fun Scope.createRcuFrozenCheckHook(
    params: ParametersHolder
): RCUFrozenCheckHook = RCUFrozenCheckHook(
    keyEventProcessor = get<KeyEventProcessor>().keyEventPropagator,
    pollingPeriod = 30.seconds.inWholeMilliseconds,
    restartFunction = get<RestartFunction>(),
    usbStaticRemoteInfoProvider = get<USBStaticRemoteInfoProvider>(),
    crashReporter = get<CrashReporter>(),
    threadDumpRecorder = get<ThreadDumpRecorder>(),
    exitFunction = {
        AppErrorExit.exitWithDialog(
            exitStatus = ExitStatus.RcuFrozen,
            message = Strings.DIALOG_RCU_FROZEN_MESSAGE
        )
    }
)

/**
 * Each call creates a fresh CoroutineScope on Dispatchers.IO that is not linked to this Koin
 * scope. Its lifetime therefore rests with the watcher that receives it.
 */
private fun Scope.createScreenResolutionWatcher(
    params: ParametersHolder
): ScreenResolutionWatcher = ScreenResolutionWatcher(
    hostOS = HostOS,
    coroutineScope = CoroutineScope(Dispatchers.IO),
)

/**
 * Feature flags come from FeatureFlagsService and an encrypted DAO. FirmwareUpdatesSyncHook and
 * FetchRemoteConfigHook also ask the container for RemoteConfig, so whether they share one
 * instance depends on how this type is registered.
 */
private fun Scope.createRemoteConfig(
    params: ParametersHolder
) = RemoteConfig(
    featureFlagsService = get<FeatureFlagsService>(),
    featureFlagsDao = get<EncryptedFeatureFlagsDao>(),
)

/**
 * Fetching is tied to the login state through ObserveLoginStateUseCase, alongside the stage
 * settings.
 */
private fun Scope.createFetchRemoteConfigHook(
    params: ParametersHolder
) = FetchRemoteConfigHook(
    remoteConfig = get<RemoteConfig>(),
    stageConfig = get<StageConfig>(),
    observeLoginState = get<ObserveLoginStateUseCase>()
)

/**
 * InstantHelper is passed in as the hook's source of the current instant, next to the shortcut
 * service and the login state observer.
 */
private fun Scope.createShortcutHook(
    params: ParametersHolder
) = ShortcutHook(
    shortcutService = get<ShortcutService>(),
    instantProvider = get<InstantHelper>(),
    observeLoginState = get<ObserveLoginStateUseCase>()
)

/**
 * The fixed one-minute poll is passed as 60000 ms.
 */
private fun Scope.createResourceUsageHook(
    params: ParametersHolder
) = ResourceUsageHook(
    pollingPeriod = 1.minutes.inWholeMilliseconds
)

/**
 * The monitor dialog uses inject(), which yields a Lazy, so it is resolved on first access rather
 * than when this hook is built. StageConfig and DongleState are resolved eagerly with get.
 */
private fun Scope.createRcuBatteryLevelHook(
    params: ParametersHolder
) = RCUBatteryLevelHook(
    rcuMonitorDialog = inject(),
    stageConfig = get<StageConfig>(),
    dongleState = get<DongleState>()
)

/**
 * The hook's only dependency is the use case that observes the macOS startup-item notification
 * state.
 */
private fun Scope.createSetMacOsStartupItemOneShotHook(
    params: ParametersHolder
) = SetMacOsStartupItemOneShotHook(
    observeMacOsStartupItemDialogState = get<ObserveMacOsStartupItemNotificationUseCase>()
)

/**
 * A new MutableSharedFlow with no replay and no extra buffer is created for each instance. Hints
 * emitted while no collector is subscribed are therefore dropped rather than stored.
 */
private fun Scope.createProcessedOperationsImpl(
    params: ParametersHolder
) = ProcessedOperationsImpl(
    hintsSharedFlow = MutableSharedFlow()
)
