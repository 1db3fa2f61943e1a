/*
 * Builds the desktop app's startup hooks and two supporting objects by resolving their
 * collaborators from a Koin scope. The composite lists nine hooks in a fixed order. Seven of them
 * are fetched back from the scope, so the factories below must be registered for those lookups to
 * succeed. The update check and firmware sync hooks are built inline instead. Periods read from
 * StageConfig are stored as minute or hour counts and are turned into milliseconds with
 * kotlin.time before they reach the hooks.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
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
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.RefreshTokenProvider
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.service.FeatureFlagsService
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.UpdateService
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
import org.nortador.desktopapp.storage.EncryptedFeatureFlagsDao
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Factory functions of the desktop app's dependency injection module that build the
// startup hooks and a few related objects from the Koin scope.
private fun createHookComposite(
    scope: Scope,
    params: ParametersHolder,
): HookComposite = HookComposite(
    listOf<Hook>(
        scope.get<RestoreStateHook>(),
        CheckForUpdatesHook(
            stageConfig = scope.get<StageConfig>(),
            updateService = scope.get<UpdateService>(),
            requestAttentionNotificationUseCase = scope.get<RequestAttentionNotificationUseCase>(),
            diagnosticEvents = scope.get<StatusDiagnosticEvents>(),
            msixInstallationInformation = scope.get<MsixInstallationInformation>(),
            period = scope.get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds,
        ),
        FirmwareUpdatesSyncHook(
            stageConfig = scope.get<StageConfig>(),
            remoteConfig = scope.get<RemoteConfig>(),
            firmwareUpdateService = scope.get<FirmwareUpdateService>(),
            observeDongleConnectionStateUseCase = scope.get<ObserveDongleConnectionStateUseCase>(),
            period = scope.get<StageConfig>().applicationConfig.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds,
        ),
        scope.get<RCUFrozenCheckHook>(),
        scope.get<ResourceUsageHook>(),
        scope.get<ShortcutHook>(),
        scope.get<FetchRemoteConfigHook>(),
        scope.get<RCUBatteryLevelHook>(),
        scope.get<SetMacOsStartupItemOneShotHook>(),
    )
)

/**
 * The schedule is read as whole minutes and passed on in milliseconds, so a configured value of 15
 * becomes 15 × 60,000 = 900,000 ms.
 */
private fun createRestoreStateHook(scope: Scope, params: ParametersHolder) = RestoreStateHook(
    refreshTokenProvider = scope.get<RefreshTokenProvider>(),
    authWorkerSchedule = scope.get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds,
)

/**
 * The hook receives only the key event propagator taken from the resolved KeyEventProcessor, not
 * the processor itself. The frozen threshold is fixed at 30 seconds (30,000 ms) and is not read
 * from config. The exit lambda does not run here. It fires only when the hook invokes it, and then
 * ends the app through AppErrorExit with the RcuFrozen status and the frozen-remote dialog text.
 */
private fun createRcuFrozenCheckHook(scope: Scope, params: ParametersHolder) = RCUFrozenCheckHook(
    keyEventPropagator = scope.get<KeyEventProcessor>().keyEventPropagator,
    frozenDuration = 30.seconds.inWholeMilliseconds,
    restartFunction = scope.get<RestartFunction>(),
    usbStaticRemoteInfoProvider = scope.get<USBStaticRemoteInfoProvider>(),
    crashReporter = scope.get<CrashReporter>(),
    threadDumpRecorder = scope.get<ThreadDumpRecorder>(),
    onRcuFrozenAction = { AppErrorExit.exitWithDialog(ExitStatus.RcuFrozen, Strings.DIALOG_RCU_FROZEN_MESSAGE) }
)

/**
 * Remote config pairs the feature flags service with the encrypted flag store. Both the
 * composite's firmware sync hook and the fetch hook below resolve RemoteConfig from the scope.
 */
private fun createRemoteConfig(scope: Scope, params: ParametersHolder) = RemoteConfig(
    featureFlagsService = scope.get<FeatureFlagsService>(),
    encryptedFeatureFlagsDao = scope.get<EncryptedFeatureFlagsDao>(),
)

private fun createFetchRemoteConfigHook(scope: Scope, params: ParametersHolder) = FetchRemoteConfigHook(
    remoteConfig = scope.get<RemoteConfig>(),
    stageConfig = scope.get<StageConfig>(),
    observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
)

/**
 * Like the fetch hook above, it takes the login state use case, here alongside the shortcut
 * service and the InstantHelper.
 */
private fun createShortcutHook(scope: Scope, params: ParametersHolder) = ShortcutHook(
    shortcutService = scope.get<ShortcutService>(),
    instantHelper = scope.get<InstantHelper>(),
    observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
)

/**
 * The sampling period is a constant one minute (60,000 ms), and this hook needs nothing from the
 * scope.
 */
private fun createResourceUsageHook(scope: Scope, params: ParametersHolder): ResourceUsageHook = ResourceUsageHook(
    period = 1.minutes.inWholeMilliseconds,
)

/**
 * scope.inject() returns a Koin Lazy whose type is inferred from the useCase parameter. That use
 * case is therefore resolved on first access rather than when the hook is built, unlike the eager
 * get calls beside it.
 */
private fun createRcuBatteryLevelHook(scope: Scope, params: ParametersHolder): RCUBatteryLevelHook = RCUBatteryLevelHook(
    useCase = scope.inject(),
    stageConfig = scope.get<StageConfig>(),
    dongleState = scope.get<DongleState>(),
)

private fun createSetMacOsStartupItemOneShotHook(scope: Scope, params: ParametersHolder) = SetMacOsStartupItemOneShotHook(
    observeMacOsStartupItemNotificationUseCase = scope.get<ObserveMacOsStartupItemNotificationUseCase>(),
)

/**
 * Each call wraps a fresh MutableSharedFlow, so no flow is shared between instances built by this
 * factory.
 */
private fun createProcessedOperationsImpl(scope: Scope, params: ParametersHolder): ProcessedOperationsImpl {
    // With the default arguments the flow has no replay and no extra buffer. A value emitted while
    // nothing is collecting is dropped rather than kept for later subscribers.
    return ProcessedOperationsImpl(MutableSharedFlow())
}
