/*
 * Declares the Koin module that builds the desktop app's agents, browser sender and intent
 * handlers from services resolved out of the container. Most entries are singletons, so every
 * consumer shares one instance, while most intent handlers are factories that are created again on
 * each lookup. Koin resolves definitions lazily, so a type requested here that no loaded module
 * provides fails only when its owner is first created.
 */
package org.nortador.desktopapp

import org.koin.core.module.Module
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.ProcessedOperations
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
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
import org.nortador.desktopapp.service.browser.BrowserApplicationService
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.texttospeech.TextToSpeechPlayer
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase
import org.nortador.timers.domain.ExtendedTimersBL

val desktopAppModule: Module = module {
    // getAll collects every definition registered under DesktopAppAgent at the moment this
    // singleton is first built, so the agent list is fixed after that.
    single {
        AgentRepositoryImpl(
            getAll<DesktopAppAgent>(),
            get<AnnotationsOverlayState>(),
            get<SpotlightOverlayState>(),
            get<ExtendedTimersBL>()
        )
    }
    single {
        BrowserSenderImpl(
            get<BrowserApplicationService>(),
            get<BrowserConnectionState>()
        )
    }
    // The three inject() arguments are Lazy values whose types are inferred from the constructor
    // parameters, so they resolve on first access rather than here. This defers those lookups
    // until the agent actually uses them.
    single {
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
    }
    // A factory builds a fresh handler, and resolves its SearchService again, each time the
    // handlers are collected.
    factory { CloseTabsIntentHandler(get<SearchService>()) }
    factory { NavigateTabIntentHandler(get<SearchService>()) }
    factory { OpenIntentHandler(get<SearchService>()) }
    factory { SearchIntentHandler() }
    factory { WeatherIntentHandler(get<SearchService>()) }
    factory { ScrollIntentHandler() }
    // Unlike the handlers above, these two bookmark handlers are singletons, so BrowserAgent and
    // any other caller share the same instance.
    single { OpenBookmarkIntentHandler() }
    single {
        ShowBookmarksIntentHandler(
            get<BrowserApplicationService>(),
            get<BrowserApplications>()
        )
    }
    single {
        // Dependencies are resolved into locals first and then passed in the constructor's own
        // order, which differs from the resolution order.
        val audioStreamController = get<AudioStreamController>()
        val soundEffectPlayer = get<SoundEffectPlayer>()
        val keyboardService = get<KeyboardService>()
        val textToSpeechPlayer = get<TextToSpeechPlayer>()
        val extendedTimersBL = get<ExtendedTimersBL>()
        VolumeAgent(
            audioStreamController,
            soundEffectPlayer,
            textToSpeechPlayer,
            extendedTimersBL,
            keyboardService,
            HostOS.hostOs
        )
    }
    single {
        UserGesturesAgent(
            get<KeyboardService>(),
            get<StageConfig>(),
            HostOS.hostOs,
            inject()
        )
    }
    single {
        // Because UserGesturesAgent is a single, OverlayAgent receives the same instance that any
        // other consumer gets.
        OverlayAgent(
            get<UserGesturesAgent>(),
            get<ObserveWidgetCommandsUseCase>()
        )
    }
    single {
        FeedbackAgent(
            get<FeedbackService>(),
            get<StageConfig>()
        )
    }
}
