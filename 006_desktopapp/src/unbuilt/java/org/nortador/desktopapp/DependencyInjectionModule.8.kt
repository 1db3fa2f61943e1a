/*
 * Builds the desktop app's browser message handlers and agents from a Koin scope. Each private
 * Scope extension resolves its constructor arguments with get, which looks them up immediately
 * while the object is being built. Where inject() is passed instead, Koin hands over a Lazy that
 * resolves on first access. Some factories need objects that other definitions produce:
 * OverlayAgent needs a UserGesturesAgent, and HelpAgent needs an InternalBrowserAgent. All of
 * these types must therefore be resolvable from the same scope. StageConfig, KeyboardService and
 * SearchService are requested by several factories, and each one comes from whatever the scope has
 * bound for that type.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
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

// Browser
private fun Scope.createBrowserAgent(params: ParametersHolder) =
    BrowserAgent(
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

// Browser message handler
private fun Scope.createCloseTabsIntentHandler(params: ParametersHolder): CloseTabsIntentHandler {
    // SearchService is resolved eagerly, so if no definition is bound for it, creating this
    // handler fails at that moment, not later when a message arrives.
    return CloseTabsIntentHandler(get<SearchService>())
}

/**
 * Has the same shape as the close-tabs factory: one SearchService argument, resolved when the
 * handler is built.
 */
private fun Scope.createNavigateTabIntentHandler(params: ParametersHolder): NavigateTabIntentHandler {
    return NavigateTabIntentHandler(get<SearchService>())
}

private fun Scope.createOpenIntentHandler(params: ParametersHolder): OpenIntentHandler {
    return OpenIntentHandler(get<SearchService>())
}

/**
 * Unlike the close-tabs, navigate, open and weather handlers, this search handler is built with no
 * dependencies from the scope.
 */
private fun Scope.createSearchIntentHandler(params: ParametersHolder): SearchIntentHandler {
    return SearchIntentHandler()
}

private fun Scope.createWeatherIntentHandler(params: ParametersHolder): WeatherIntentHandler {
    return WeatherIntentHandler(get<SearchService>())
}

/**
 * Scroll and open-bookmark handling take no scope dependencies, so these factories cannot fail on
 * a missing binding.
 */
private fun Scope.createScrollIntentHandler(params: ParametersHolder): ScrollIntentHandler {
    return ScrollIntentHandler()
}

private fun Scope.createOpenBookmarkIntentHandler(params: ParametersHolder): OpenBookmarkIntentHandler {
    return OpenBookmarkIntentHandler()
}

private fun Scope.createShowBookmarksIntentHandler(params: ParametersHolder): ShowBookmarksIntentHandler {
    // The service is resolved into a local before BrowserApplications, so the scope looks up the
    // service first and the applications second.
    val browserApplicationService = get<BrowserApplicationService>()
    return ShowBookmarksIntentHandler(browserApplicationService, get<BrowserApplications>())
}
// Agents
private fun Scope.createVolumeAgent(params: ParametersHolder): VolumeAgent {
    val audioStreamController = get<AudioStreamController>()
    val soundEffectPlayer = get<SoundEffectPlayer>()
    // HostOS.hostOs is read directly rather than resolved from the scope, so the agent gets that
    // value at construction time and it cannot be replaced through a binding.
    return VolumeAgent(audioStreamController, soundEffectPlayer, get<KeyboardService>(), HostOS.hostOs)
}

private fun Scope.createUserGesturesAgent(params: ParametersHolder): UserGesturesAgent {
    val keyboardService = get<KeyboardService>()
    return UserGesturesAgent(keyboardService, get<StageConfig>(), HostOS.hostOs)
}

private fun Scope.createOverlayAgent(params: ParametersHolder): OverlayAgent {
    // Creating an OverlayAgent requires a resolvable UserGesturesAgent, so that agent's own
    // dependencies (KeyboardService and StageConfig) must also be bound.
    val userGesturesAgent = get<UserGesturesAgent>()
    return OverlayAgent(userGesturesAgent, get<ObserveWidgetCommandsUseCase>())
}

private fun Scope.createFeedbackAgent(params: ParametersHolder): FeedbackAgent {
    val feedbackService = get<FeedbackService>()
    return FeedbackAgent(feedbackService, get<StageConfig>())
}

private fun Scope.createTranscriptionModeAgent(params: ParametersHolder): TranscriptionModeAgent {
    val transcriptionModeService = get<TranscriptionModeService>()
    // The two inject() arguments are Lazy values whose types Kotlin infers from
    // TranscriptionModeAgent's constructor. They are resolved only when the agent first reads
    // them, so a missing binding shows up then, not here.
    return TranscriptionModeAgent(transcriptionModeService, inject(), inject(), get<RemoteConfig>())
}

private fun Scope.createHelpAgent(params: ParametersHolder): HelpAgent {
    val stageConfig = get<StageConfig>()
    // The agent is requested through the InternalBrowserAgent type, so whichever definition is
    // bound to that type is the one HelpAgent works with.
    val browserAgent = get<InternalBrowserAgent>()
    // This is the same NortadorRestServicesClient type that BrowserAgent receives. Within HelpAgent
    // it is handed over as the reporting client.
    val reportingClient = get<NortadorRestServicesClient>()
    // The DesktopWrapper must already be resolvable when a HelpAgent is created, because it is
    // fetched eagerly.
    val windowWrapper = get<DesktopWrapper>()
    return HelpAgent(stageConfig, browserAgent, reportingClient, windowWrapper)
}

private fun Scope.createRoutineClientAgent(params: ParametersHolder): RoutineClientAgent {
    // Like FeedbackAgent, this agent takes one service plus the shared StageConfig.
    val shortcutService = get<ShortcutService>()
    return RoutineClientAgent(shortcutService, get<StageConfig>())
}
