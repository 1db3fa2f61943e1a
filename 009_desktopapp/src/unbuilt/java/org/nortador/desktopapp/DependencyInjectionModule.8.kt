/*
 * Declares a Koin module that wires the desktop app's singletons: agents, the USB provider and
 * driver installer, remote-control key handling, and HID vendor event handling. Each single is
 * created once, on first request, and its constructor arguments are resolved from the container by
 * type. Agents bound to DesktopAppAgent are gathered by getAll for the key codes cache. The USB
 * info providers are taken from the USBProvider instance rather than built on their own.
 */
package org.nortador.desktopapp

import java.nio.file.Paths
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.coresdk.agent.impl.TranscriptionModeAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.usb.impl.WindowsUSBDriverInstaller
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS

val desktopAppModule =
    module {

        // agents
        single { TranscriptionModeAgent(get(), inject(), inject(), get()) } bind DesktopAppAgent::class
        single { HelpAgent(get(), get(), get(), get()) } bind DesktopAppAgent::class
        single { RoutineClientAgent(get(), get()) } bind DesktopAppAgent::class

        // usb
        single { USBProviderImpl(get(), get(), get(), get(), get(), get()) } bind USBProvider::class
        // Both info providers resolve to the objects held by the USBProvider singleton, so
        // consumers share that provider's instances.
        single { get<USBProvider>().usbStaticRemoteInfoProvider }
        single { get<USBProvider>().usbRemoteInfoProvider }
        single { NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig) } bind NortadorDeviceRegistry::class
        // Windows gets a dedicated installer that works with the data directory and its "logs" subfolder
        single<USBDriverInstaller> {
            when (HostOS.hostOs) {
                // The first argument is datadir plus "logs" and the second is datadir itself, both
                // made absolute against the working directory. For example, datadir "data" gives
                // "<cwd>/data/logs" and "<cwd>/data".
                OS.Windows -> WindowsUSBDriverInstaller(
                    Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString(),
                    Paths.get(getProperty<String>("datadir")).toAbsolutePath().toString(),
                )
                else -> DefaultUSBDriverInstaller()
            }
        }

        // rcu
        single { LongPressService() }
        // getAll returns every definition bound to DesktopAppAgent, which in this module means the
        // three agents above.
        single { KeyCodesHandlerCache(getAll<DesktopAppAgent>(), get()) }
        single {
            // Explicit type arguments fix which agent classes fill the fourth and fifth positions.
            KeyEventProcessorImpl(
                get(),
                get(),
                get(),
                get<UserGesturesAgent>(),
                get<FeedbackAgent>(),
                get(),
                get(),
                get(),
            )
        }

        // hid
        single { HidVendorEventsProcessor(get()) }
        single { HidVendorEventsController(get(), get(), get(), get()) }
    }
