package org.nortador.desktopapp

import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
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
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService
import org.nortador.desktopapp.service.foregroundapp.impl.MacForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.NullForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.foregroundapp.impl.WindowsForegroundAppListenerServiceImpl
import org.nortador.desktopapp.startup.impl.RCUBatteryLevelHook
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.desktopapp.startup.impl.UserActivityTrackingHook

val desktopAppModule = module {

    single { ShortcutHook(
        shortcutService = get(),
        instantHelper = get(),
        observeLoginStateUseCase = get()
    ) }
    // inject() returns a Koin Lazy, so the repository is only resolved when the hook first uses
    // it, not when the hook is built.
    single { RCUBatteryLevelHook(
        rcuDeviceRepository = inject(),
        stageConfig = get(),
        dongleState = get(),
    ) }
    single { SetMacOsStartupItemOneShotHook(observeMacOsStartupItemNotificationUseCase = get()) }
    // The hook shares the propagator owned by the KeyEventProcessor singleton.
    single { UserActivityTrackingHook(keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator, goToScreensaverAfterMillis = Long.MAX_VALUE) } // Long.MAX_VALUE keeps the screensaver from ever starting


    // The host OS is read once, when this singleton is first resolved. Hosts other than macOS and
    // Windows get the null implementation, so callers always receive a service.
    single<ForegroundAppListenerService> {
        when (HostOS.hostOs) {
            OS.MacOS -> MacForegroundAppListenerServiceImpl()
            OS.Windows -> WindowsForegroundAppListenerServiceImpl()
            else -> NullForegroundAppListenerServiceImpl()
        }
    }


    single {
        // getAll gathers every registered definition of the agents element type.
        AgentRepositoryImpl(
            agents = getAll(),
            annotationsOverlayState = get(),
            spotlightOverlayState = get(),
            extendedTimersBL = get(),

        )
    }

    // bind makes this single instance resolvable as BrowserSender as well.
    single {
        BrowserSenderImpl(
            browserApplicationService = get(),
            browserConnectionState = get(),
        )
    } bind BrowserSender::class

    // getAll collects every MessageHandler definition known to the container when the agent is
    // created. toSet drops duplicates, so a handler that matches twice is used once.
    single { BrowserAgent(
        browserSender = get(),
        deviceDataDao = get(),
        browserConnectionState = get(),
        allMessageHandlers = getAll<MessageHandler>().toSet(),
        stageConfig = get(),
        nortadorRestServicesClient = get(),
        rcuDeviceRepository = inject(),
        appsLibraryBL = inject(),
        bookmarksBL = inject(),
        keyboardService = get(),
    ) }

    // Factory definitions build a new handler on every resolution. The single definitions below
    // share one instance.
    factory { CloseTabsIntentHandler(searchService = get()) }
    factory { NavigateTabIntentHandler(searchService = get()) }
    factory { OpenIntentHandler(searchService = get()) }
    factory { SearchIntentHandler() }
    factory { WeatherIntentHandler(searchService = get()) }
    factory { ScrollIntentHandler() }
    single { OpenBookmarkIntentHandler() }
    single {
        ShowBookmarksIntentHandler(
            browserApplicationService = get(),
            browserApplications = get(),
        )
    }

    single {
        VolumeAgent(
            audioStreamController = get(),
            soundEffectPlayer = get(),
            keyboardService = get(),
            textToSpeechPlayer = get(),
            extendedTimersBL = get(),
            os = HostOS.hostOs
        )
    }

}
