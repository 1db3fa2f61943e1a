/*
 * Registers the desktop app's objects in a Koin module that the app's Koin container loads. Koin
 * builds each definition lazily, on first lookup, so the order of entries here does not matter.
 * Where behaviour differs by platform, HostOS.hostOs picks the implementation when the instance is
 * created. Some definitions also bind an interface, so callers can ask for either the concrete
 * class or the abstraction.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.rcu.NativeButtonProvider
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

val desktopAppModule = module {
    single {
        OpenReminderLinkImpl(get())
    }

    single {
        OpenGetBrowserExtensionPageImpl(get(), get())
    }

    single {
        // macOS and Windows get real settings openers; any other OS gets a dummy that only
        // receives the OS value. Each choice is wrapped in the reminder decorator, and the binding
        // below makes it resolvable as OpenAccessibilitySettings.
        val settings: OpenAccessibilitySettings = when (HostOS.hostOs) {
            OS.MacOS -> OpenMacAccessibilitySettings(desktopWrapper = get())
            OS.Windows -> OpenWindowsAccessibilitySettings(desktopWrapper = get())
            else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
        }
        OpenAccessibilitySettingsReminderDecorator(settings, get())
    } bind OpenAccessibilitySettings::class

    single {
        ObserveWidgetCommandsUseCaseImpl()
    }

    // On macOS the permission helpers are built directly here rather than taken from the
    // container. Every other OS gets a use case named as always granted.
    single<ObserveMicrophonePermissionsStateUseCase> {
        when(HostOS.hostOs) {
            OS.MacOS -> {
                MacMicrophoneAccessUseCase(
                    desktopWrapper = get(),
                    GetPermissionStatus(),
                    RequestAccessForPermissionType(),
                    GetMacOSVersion()
                )
            }
            else -> GrantedMicrophoneAccessUseCase()
        }
    }

    single {
        ObserveDongleConnectionStateUseCaseImpl(get())
    }

    single {
        ObserveLocalServerErrorsImpl()
    }

    // Two unrelated SoloUIHelper types share a simple name, so the fully qualified names are
    // needed to tell them apart.
    single<SoloUIHelper> { org.nortador.solouihelper.SoloUIHelper() }

    // As a factory, every lookup of GetApplicationName creates a new SoloGetApplicationName.
    factory { SoloGetApplicationName(get()) } bind GetApplicationName::class
    single<org.nortador.desktopapp.view.SoloUIHelper> {
        org.nortador.desktopapp.view.SoloUIHelper(get(), get())
    }


    // Each lookup creates a new screen object for the current host OS.
    factory { GetSoloApplicationScreen(HostOS.hostOs) }

    factory<AccessibilityPermissions> {
        AccessibilityPermissions(HostOS.hostOs)
    }

    // The last argument is a String passed in as a definition parameter.
    single { params ->
        HardwareProviders(
            get<NativeButtonProvider>(),
            get<USBProvider>(),
            get(),
            get(), params.get<String>()
        )
    }

    // The coroutine scope is created once, together with this single instance, and runs on
    // Dispatchers.Main. That dispatcher needs a main-dispatcher library on the classpath at
    // runtime.
    single {
        ObserveAccessibilityPermissionsUseCaseImpl(
            get(), CoroutineScope(Dispatchers.Main)
        )
    } bind ObserveAccessibilityPermissionsUseCase::class

    single {
        SoloAppWrapper(get())
    }

    // The container does not construct the crash reporter; it hands out whatever instance
    // CrashReporter.getInstance() returns.
    single<CrashReporter> {
        CrashReporter.getInstance()
    }

    single { ThreadDumpRecorder() }

    // Factories give each caller a fresh GetDeviceId and a fresh setup object, built from
    // dependencies resolved at that moment.
    factory { GetDeviceId(get()) }
    factory { CrashReporterPostInitializationSetup(get(), get()) }

    single {
        // The service gets its own scope on Dispatchers.IO, so its network and file work stays off
        // the main thread.
        FirmwareUpdateServiceImpl(
            serviceScope = CoroutineScope(Dispatchers.IO),
            stageConfig = get(),
            httpClient = get(),
            firmwareVersionMetaDataDao = get(),
            firmwareUpdateManager = get()
        )
    }

    // getProperty without a default throws if "datadir" is not set as a Koin property, so it must
    // be set before this manager is first resolved.
    single {
        OriginFirmwareUpdateManager(
            usbProvider = get(),
            usbRemoteInfoProvider = get(),
            dataDirectory = getProperty("datadir"),
            firmwareVersionMetaDataDao = get()
        )
    }

    single { QuitOrRestartBroadcastUseCaseImpl() }
}
