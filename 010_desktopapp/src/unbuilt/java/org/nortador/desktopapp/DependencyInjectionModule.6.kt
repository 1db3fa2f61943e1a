/*
 * Koin module that declares how the desktop app builds its browser messaging, intent handlers,
 * agents and USB stack. Each definition pulls its collaborators with get(), so the order of
 * declarations does not decide creation order. A single is created on its first lookup and then
 * reused, while a factory builds a new object on every lookup. The USB side centres on one
 * USBProvider, from which the two remote-info providers are derived. The driver installer is
 * chosen by host OS.
 */
package org.nortador.desktopapp

import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.BrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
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
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.http.BrowserSender
import org.nortador.desktopapp.http.impl.BrowserSenderImpl
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

// Providers for the browser sender, intent handlers, agents and USB components.
val desktopAppModule = module {

    // The bind makes this singleton resolvable as BrowserSender, so consumers asking for the
    // interface, such as BrowserAgent's browserSender, get this same instance.
    single {
        BrowserSenderImpl(
            browserApplicationService = get(),
            browserConnectionState = get(),
        )
    } bind BrowserSender::class
    single {
        // messageHandlers comes from getAll<MessageHandler>(), which returns only definitions
        // registered under the MessageHandler type, collapsed into a set. The REST endpoints are
        // looked up by the concrete NortadorRestServicesClient type.
        BrowserAgent(
            browserSender = get(),
            deviceDataDao = get(),
            browserConnectionState = get(),
            messageHandlers = getAll<MessageHandler>().toSet(),
            processedOperations = get(),
            stageConfig = get(),
            nortadorRestServiceEndpoints = get<NortadorRestServicesClient>(),
        )
    }

    // Being a factory, each lookup of this handler creates a fresh instance rather than sharing
    // one.
    factory {
        CloseTabsIntentHandler(
            searchService = get()
        )
    }

    factory {
        NavigateTabIntentHandler(
            searchService = get()
        )
    }

    factory {
        OpenIntentHandler(
            searchService = get()
        )
    }

    factory {
        SearchIntentHandler()
    }

    factory {
        WeatherIntentHandler(
            searchService = get()
        )
    }

    factory {
        ScrollIntentHandler()
    }

    // Unlike the handlers above, the two bookmark handlers are singletons, so every consumer
    // shares one instance of each.
    single {
        OpenBookmarkIntentHandler()
    }

    single {
        ShowBookmarksIntentHandler(
            browserProvider = get(),
            browserApplications = get(),
        )
    }

    // hostOS is read straight from HostOS.hostOs, not from the container, when this singleton is
    // first created.
    single {
            VolumeAgent(
                audioStreamController = get(),
                soundEffectPlayer = get(),
                hostOS = HostOS.hostOs,
            )
        }

    single {
        UserGesturesAgent(
            keyboardServices = get(),
            stageConfig = get(),
            hostOS = HostOS.hostOs,
        )
    }

    // Receives the same UserGesturesAgent singleton declared just above.
    single {
            OverlayAgent(
                userGesturesAgent = get(),
                observeWidgetCommandsUseCase = get()
            )
        }

    single {
            FeedbackAgent(
                feedbackService = get(),
                chatState = get(),
                chatHandler = get(),
                config = get(),
            )
        }

    single {
        HelpAgent(
            config = get(),
            internalBrowserAgent = get(),
        )
    }

    single {
        RoutineClientAgent(
            shortcutServices = get(),
            config = get(),
        )
    }

    // Needs the USBDriverInstaller and NortadorDeviceRegistry defined further down. Koin resolves
    // them when this is first created, so their position in the module does not matter.
    single {
            USBProviderImpl(
                peerIdProvider = get(),
                deviceDataDao = get(),
                usbDriverInstaller = get(),
                nortadorDeviceRegistry = get(),
            )
        } bind USBProvider::class

    // Both info providers are read from properties of the single USBProvider. Resolving either one
    // therefore creates the provider first. The returned object is then cached as its own
    // singleton.
    single<USBStaticRemoteInfoProvider> {
        get<USBProvider>().usbStaticRemoteInfoProvider
    }
    single<USBRemoteInfoProvider> {
        get<USBProvider>().usbRemoteInfoProvider
    }

    single {
        // Only the applicationConfig part of StageConfig is passed in, not the whole config.
        NortadorDeviceRegistryImpl(
            stageConfig = get<StageConfig>().applicationConfig,
        )
    } bind NortadorDeviceRegistry::class

    single<USBDriverInstaller> {
        // Decided once, on first lookup: OS.Windows yields WindowsUSBDriverInstaller, and every
        // other host value falls to DefaultUSBDriverInstaller.
        when (HostOS.hostOs) {
            OS.Windows -> WindowsUSBDriverInstaller()
            else -> DefaultUSBDriverInstaller()
        }
    }

}
