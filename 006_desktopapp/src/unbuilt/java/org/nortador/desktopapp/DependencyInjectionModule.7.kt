/*
 * Defines Koin factory functions that assemble the app's startup hooks and a few supporting
 * services from the current scope. createHookComposite wraps a fixed list of hooks in a
 * HookComposite in the order written: restore state, update check, firmware sync, frozen-remote
 * check, resource usage, shortcut, remote config fetch, battery level and macOS startup item. Most
 * hooks are resolved with get, so each needs a matching definition in the scope. The update and
 * firmware hooks are built inline instead, with periods from StageConfig converted from minutes or
 * hours into milliseconds.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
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
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

// Private factory functions for the dependency injection module; each builds
// one hook, repository or sender from the Koin scope.
private fun Scope.createHookComposite(params: ParametersHolder) = HookComposite(
	listOf<Hook>(
		get<RestoreStateHook>(),
		CheckForUpdatesHook(
			stageConfig = get<StageConfig>(),
			updateService = get<UpdateService>(),
			requestAttentionNotificationUseCase = get<RequestAttentionNotificationUseCase>(),
			statusEvents = get<StatusDiagnosticEvents>(),
			msixInstallationInformation = get<MsixInstallationInformation>(),
			checkForUpdatePeriod =
				get<StageConfig>().applicationConfig.checkForUpdatesPeriod.minutes.inWholeMilliseconds,
		),
		FirmwareUpdatesSyncHook(
			stageConfig = get<StageConfig>(),
			remoteConfig = get(),
			firmwareUpdateService = get(),
			observeDongleConnectionStateUseCase = get(),
			checkForUpdatesPeriod = get<StageConfig>().applicationConfig
				.checkForFirmwareUpdatesHoursPeriod.hours.inWholeMilliseconds
		),
		get<RCUFrozenCheckHook>(),
		get<ResourceUsageHook>(),
		get<ShortcutHook>(),
		get<FetchRemoteConfigHook>(),
		get<RCUBatteryLevelHook>(),
		get<SetMacOsStartupItemOneShotHook>(),
	)
)

/**
 * The auth worker period is read as minutes and converted, so a schedule of 15 gives 15 × 60,000 =
 * 900,000 ms.
 */
private fun Scope.createRestoreStateHook(params: ParametersHolder) = RestoreStateHook(
	refreshTokenProvider = get(),
	authWorkerPeriodMillis = get<StageConfig>().applicationConfig.authWorkerSchedule.minutes.inWholeMilliseconds
)

// Exits with a dialog when the remote stops sending key events.
private fun Scope.createRCUFrozenCheckHook(params: ParametersHolder) = RCUFrozenCheckHook(
	lastKeyEventInstantProvider = get<KeyEventProcessor>().keyEventPropagator,
	rcuFrozenCheckIntervalMillis = 30.seconds.inWholeMilliseconds,
	restartFunction = get<RestartFunction>(),
	usbRemoteInfoProvider = get<USBStaticRemoteInfoProvider>(),
	crashReporter = get(),
	threadDumpRecorder = get(),
	frozenRcuCallback = {
		AppErrorExit.exitWithDialog(
			status = ExitStatus.RcuFrozen,
			message = Strings.DIALOG_RCU_FROZEN_MESSAGE,
		)
	}
)

/**
 * Both constructor arguments are resolved by Koin from the parameter types RemoteConfig declares.
 */
private fun Scope.createRemoteConfig(params: ParametersHolder) = RemoteConfig(
	featureFlagsService = get(),
	encryptedFeatureFlagsDao = get(),
)

/**
 * Remote config, stage config and the login-state use case all come from the scope, matched by
 * parameter type.
 */
private fun Scope.createFetchRemoteConfigHook(params: ParametersHolder) = FetchRemoteConfigHook(
	remoteConfig = get(),
	stageConfig = get(),
	observeLoginStateUseCase = get()
)

/**
 * The shortcut service, instant helper and login-state use case are resolved from the scope by
 * parameter type.
 */
private fun Scope.createShortcutHook(params: ParametersHolder) = ShortcutHook(
	shortcutService = get(),
	instantHelper = get(),
	observeLoginStateUseCase = get()
)

/**
 * Unlike the other periodic hooks, this period is fixed rather than read from StageConfig: one
 * minute, or 60,000 ms.
 */
private fun Scope.createResourceUsageHook(params: ParametersHolder) =
	ResourceUsageHook(periodInMillis = 1.minutes.inWholeMilliseconds)

/**
 * The command sender is wrapped in a synchronized lazy, so it is resolved from the scope only on
 * the first read of its value. If several threads make that first read at once, the lambda still
 * runs only once.
 */
private fun Scope.createRCUBatteryLevelHook(params: ParametersHolder) = RCUBatteryLevelHook(
	commandSender = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { get() },
	stageConfig = get(),
	dongleState = get()
)

/**
 * The macOS startup item hook's only dependency is the notification use case, taken from the
 * scope.
 */
private fun Scope.createSetMacOsStartupItemOneShotHook(params: ParametersHolder) =
	SetMacOsStartupItemOneShotHook(
		observeMacOsStartupItemNotificationUseCase = get(),
	)

/**
 * Each call creates a new MutableSharedFlow with default settings: no replay and no extra buffer.
 * Emissions made while nothing is collecting are dropped.
 */
private fun Scope.createProcessedOperationsImpl(params: ParametersHolder) =
	ProcessedOperationsImpl(MutableSharedFlow())

/**
 * getAll collects an instance of every DesktopAppAgent definition in the scope. The repository
 * gets an empty list if none is registered.
 */
private fun Scope.createAgentRepositoryImpl(params: ParametersHolder) =
	AgentRepositoryImpl(getAll<DesktopAppAgent>())

/**
 * The browser application service and connection state are resolved from the scope by parameter
 * type.
 */
private fun Scope.createBrowserSenderImpl(params: ParametersHolder) = BrowserSenderImpl(
	browserApplicationService = get(),
	browserConnectionState = get()
)
