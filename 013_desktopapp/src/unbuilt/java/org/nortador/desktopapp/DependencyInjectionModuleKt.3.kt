/*
 * Private Koin factory functions: each builds one startup hook, agent or intent handler by
 * resolving its constructor arguments from the receiving Scope through get() and getAll(). A
 * matching definition has to be resolvable in the scope when a factory runs, except for arguments
 * wrapped in lazy, which are looked up only on first access. The agent repository and the browser
 * agent gather whole groups of bindings at once (every DesktopAppAgent and every MessageHandler),
 * so what they receive depends on what is registered at that moment.
 */
package org.nortador.desktopapp

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.ProcessedOperationsImpl
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.agent.impl.VolumeAgent
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.MessageHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.SearchIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ShowBookmarksIntentHandler
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.ResourceUsageHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook

// Private factory functions for the dependency injection module. Each one builds one hook,
// agent or intent handler from the dependencies it looks up in the Koin scope.

private fun Scope.createShortcutHook(): ShortcutHook =
    ShortcutHook(
        shortcutService = get(),
        instantHelper = get(),
        loginState = get()
    )

/**
 * The interval is passed as a Long in milliseconds: 1.minutes.inWholeMilliseconds gives 60000.
 */
private fun Scope.createResourceUsageHook(): ResourceUsageHook =
    ResourceUsageHook(1.minutes.inWholeMilliseconds)

/**
 * The remote controller service is given as a Lazy, so it is not resolved when the hook is built,
 * only when the hook first reads it.
 */
private fun Scope.createRcuBatteryLevelHook(): RCUBatteryLevelHook =
    RCUBatteryLevelHook(
        remoteControllerService = lazy { get() },
        stageConfig = get(),
        dongleState = get()
    )

private fun Scope.createSetMacOsStartupItemOneShotHook(): SetMacOsStartupItemOneShotHook =
    SetMacOsStartupItemOneShotHook(get())

/**
 * MutableSharedFlow(0) has no replay, so a collector that subscribes late never sees earlier
 * messages; with no subscribers an emit is dropped.
 */
private fun Scope.createProcessedOperations(): ProcessedOperationsImpl =
    ProcessedOperationsImpl(
        processedOperationMsg = MutableSharedFlow(0),
    )

/**
 * getAll resolves every definition bound to DesktopAppAgent at call time; with none bound the
 * repository gets an empty list.
 */
private fun Scope.createAgentRepository(): AgentRepositoryImpl = AgentRepositoryImpl(getAll<DesktopAppAgent>())

private fun Scope.createBrowserSender(): BrowserSenderImpl = BrowserSenderImpl(get(), get())

/**
 * toSet collapses handler instances that are equal, so each distinct MessageHandler appears once
 * in the set given to the agent.
 */
private fun Scope.createBrowserAgent(): BrowserAgent =
    BrowserAgent(
        browserSender = get(),
        deviceDataDao = get(),
        browserConnectionState = get(),
        messageHandlers = getAll<MessageHandler>().toSet(),
        processedOperations = get(),
        stageConfig = get(),
        restServicesClient = get()
    )

private fun Scope.createCloseTabsIntentHandler(): CloseTabsIntentHandler = CloseTabsIntentHandler(get())

private fun Scope.createNavigateTabIntentHandler(): NavigateTabIntentHandler = NavigateTabIntentHandler(get())

private fun Scope.createOpenIntentHandler(): OpenIntentHandler = OpenIntentHandler(get())

/**
 * Search, scroll and open-bookmark handlers take no dependencies and are constructed directly.
 */
private fun Scope.createSearchIntentHandler(): SearchIntentHandler = SearchIntentHandler()

private fun Scope.createWeatherIntentHandler(): WeatherIntentHandler = WeatherIntentHandler(get())

private fun Scope.createScrollIntentHandler(): ScrollIntentHandler = ScrollIntentHandler()

private fun Scope.createOpenBookmarkIntentHandler(): OpenBookmarkIntentHandler = OpenBookmarkIntentHandler()

private fun Scope.createShowBookmarksIntentHandler(): ShowBookmarksIntentHandler =
    ShowBookmarksIntentHandler(
        browserApplicationService = get(),
        browserApplications = get()
    )

/**
 * The host OS comes from HostOS.hostOs directly instead of from the scope, so a Koin binding
 * cannot replace it.
 */
private fun Scope.createVolumeAgent(): VolumeAgent =
    VolumeAgent(
        audioStreamController = get(),
        soundEffectPlayer = get(),
        hostOS = HostOS.hostOs,
    )

private fun Scope.createUserGesturesAgent(): UserGesturesAgent =
    UserGesturesAgent(
        keyboardService = get(),
        stageConfig = get(),
        hostOS = HostOS.hostOs,
    )

/**
 * userGesturesAgent is resolved by type, so a UserGesturesAgent definition must exist in the scope
 * before this agent can be built.
 */
private fun Scope.createOverlayAgent(): OverlayAgent =
    OverlayAgent(
        userGesturesAgent = get(),
        observeWidgetCommandsUseCase = get(),
    )

private fun Scope.createFeedbackAgent(): FeedbackAgent =
    FeedbackAgent(
        feedbackService = get(),
        chatState = get(),
        chatHandler = get(),
        stageConfig = get(),
    )

/**
 * The metrics service is wrapped in lazy and resolved only when the agent first uses it; the other
 * two arguments are resolved immediately.
 */
private fun Scope.createTranscriptionModeAgent(): TranscriptionModeAgent =
    TranscriptionModeAgent(
        transcriptionModeService = get(),
        transcriptionMetricsService = lazy { get() },
        remoteConfigProvider = get(),
    )
