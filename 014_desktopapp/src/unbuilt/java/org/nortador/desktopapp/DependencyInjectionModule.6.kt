/*
 * Provides Koin Scope extension functions that build the browser sender, voice intent handlers and
 * agents from their registered dependencies. Arguments fetched with get are resolved when the
 * factory runs. Arguments passed as inject() are Lazy and are only looked up on first use.
 * BrowserAgent receives whatever handlers the scope binds as MessageHandler, and OverlayAgent asks
 * the scope for a UserGesturesAgent, so these objects connect only through the bindings the module
 * declares. The host operating system is read directly with HostOS.getHostOs() instead of coming
 * from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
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
import org.nortador.desktopapp.http.BrowserConnectionState
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.FeedbackService
import org.nortador.desktopapp.service.KeyboardService
import org.nortador.desktopapp.service.SearchService
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.service.TranscriptionModeService
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase

// Private factory functions that build the browser, intent-handler and agent objects for the Koin
// module, each resolving its dependencies from the scope it is given.
private fun Scope.createBrowserSender(): BrowserSenderImpl =
    BrowserSenderImpl(get<BrowserApplicationService>(), get<BrowserConnectionState>())

/**
 * The three inject() arguments take their types from BrowserAgent's constructor parameters.
 * Because they resolve lazily, those bindings only have to be resolvable when the agent first
 * reads them.
 */
private fun Scope.createBrowserAgent(): BrowserAgent {
    // getAll<MessageHandler>() collects every definition bound to MessageHandler in the scope, and
    // toSet() removes repeated instances. If no handler is bound, the agent gets an empty set.
    // Arguments are positional, so their order must match the constructor.
    return BrowserAgent(
        get<BrowserSender>(),
        get<DeviceDataDao>(),
        get<BrowserConnectionState>(),
        getAll<MessageHandler>().toSet(),
        get<ProcessedOperations>(),
        get<StageConfig>(),
        get<NortadorRestServicesClient>(),
        inject(),
        inject(),
        inject(),
        get<KeyboardService>()
    )
}

/**
 * SearchService is resolved eagerly, so creating this handler fails if no SearchService binding
 * can be found.
 */
private fun Scope.createCloseTabsIntentHandler(): CloseTabsIntentHandler =
    CloseTabsIntentHandler(get<SearchService>())

private fun Scope.createNavigateTabIntentHandler(): NavigateTabIntentHandler =
    NavigateTabIntentHandler(get<SearchService>())

private fun Scope.createOpenIntentHandler(): OpenIntentHandler =
    OpenIntentHandler(get<SearchService>())

/**
 * Needs no dependencies, so the Scope receiver is unused here, as it is for the scroll and
 * open-bookmark handlers below.
 */
private fun Scope.createSearchIntentHandler(): SearchIntentHandler =
    SearchIntentHandler()

private fun Scope.createWeatherIntentHandler(): WeatherIntentHandler =
    WeatherIntentHandler(get<SearchService>())

private fun Scope.createScrollIntentHandler(): ScrollIntentHandler = ScrollIntentHandler()

private fun Scope.createOpenBookmarkIntentHandler(): OpenBookmarkIntentHandler =
    OpenBookmarkIntentHandler()

/**
 * Resolves the browser service and the browser application list rather than SearchService.
 */
private fun Scope.createShowBookmarksIntentHandler(): ShowBookmarksIntentHandler =
    ShowBookmarksIntentHandler(get<BrowserApplicationService>(), get<BrowserApplications>())

/**
 * The host OS is fixed when the agent is created, because it comes from HostOS rather than from
 * the scope.
 */
private fun Scope.createVolumeAgent(): VolumeAgent =
    VolumeAgent(get<AudioStreamController>(), get<SoundEffectPlayer>(), get<KeyboardService>(), HostOS.getHostOs())

private fun Scope.createUserGesturesAgent(): UserGesturesAgent =
    UserGesturesAgent(get<KeyboardService>(), get<StageConfig>(), HostOS.getHostOs())

/**
 * The UserGesturesAgent comes from the scope, so one must be bound there. Whether it is the same
 * instance other code sees depends on how that binding is declared.
 */
private fun Scope.createOverlayAgent(): OverlayAgent =
    OverlayAgent(get<UserGesturesAgent>(), get<ObserveWidgetCommandsUseCase>())

private fun Scope.createFeedbackAgent(): FeedbackAgent =
    FeedbackAgent(get<FeedbackService>(), get<StageConfig>())

/**
 * The two inject() arguments stay unresolved until TranscriptionModeAgent first uses them, while
 * RemoteConfig and the service are resolved immediately.
 */
private fun Scope.createTranscriptionModeAgent(): TranscriptionModeAgent =
    TranscriptionModeAgent(get<TranscriptionModeService>(), inject(), inject(), get<RemoteConfig>())

/**
 * The browser dependency is requested by its InternalBrowserAgent type, so any binding registered
 * under that type is used.
 */
private fun Scope.createHelpAgent(): HelpAgent =
    HelpAgent(get<StageConfig>(), get<InternalBrowserAgent>(), get<NortadorRestServicesClient>(), get<DesktopWrapper>())

/**
 * Resolves ShortcutService and StageConfig eagerly, both when this factory runs.
 */
private fun Scope.createRoutineClientAgent(): RoutineClientAgent = RoutineClientAgent(get<ShortcutService>(), get<StageConfig>())
