/*
 * Declares the Koin dependency graph for the desktop app. appModule pulls in the configuration,
 * USB, storage and desktop-feature modules, so starting Koin with appModule also brings these in.
 * Most entries are singles, created once on first request and then shared. Platform-specific
 * choices read HostOS when an entry is first built. The file ends with a helper that builds
 * SoloUIHelper and reports native loading failures through SentryReporterImpl.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.storage.ScreensConfigurationDao
import org.nortador.desktopapp.view.SoloUIHelperWrapper
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

val appModule = module {
    // Order in includes does not matter for resolution, because Koin resolves by type when an
    // instance is requested rather than when modules load.
    includes(configModule, usbModule, storageModule, desktopAppModule)
    singleOf(::NortadorApplication)
    singleOf(::NortadorCrashHandler)
    // Built with a lambda instead of singleOf because the constructor takes plain values from
    // BuildConfig, which Koin cannot resolve by type; VERSION_CODE is converted with toInt, which
    // throws if it is not numeric.
    single { SentryReporterImpl("solo-unified-app", BuildConfig.REPORTER_DSN, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toInt()) }
}

val usbModule = module {
    single { USBEventManager() }
    single { USBVendorIDsProvider(SoloUIHelperArduino()) }
    // All three platform providers are constructed together whenever this singleton is first
    // resolved, on every host OS.
    single { AvailableUsbDeviceProvider(USBProviderLinux(), USBProviderWin(), USBProviderMac()) }
    single { USBInformationProvider(get()) }
    single { USBDriverInstaller() }
}

val configModule = module {
    // StageConfig is registered once and can be injected either as itself or as DesktopAppConfig,
    // and both return the same instance.
    singleOf(::StageConfig) bind DesktopAppConfig::class
}

private val storageModule = module {
    single { DesktopDBManagerFactory().createDatabase() }
    // The DAO comes from the single database instance above, so every consumer of it works against
    // one database.
    single { get<DesktopDb>().getDatabaseDao() }
    singleOf(::AppUpdateTimestampDao)
    singleOf(::UserStateDao)
    singleOf(::FirmwareVersionMetaDataDao)
    singleOf(::MediaDao)
    singleOf(::MediaReminderStateDao)
    singleOf(::ReminderLinkDao)
    singleOf(::MediaDataLoadingUseCaseUpdater)
    singleOf(::DeviceDataDao)
    singleOf(::NortadorMoocAuthDao)
    singleOf(::TeacherToolkitDao)
    singleOf(::MacOsMicrophonePermissionsDao)
    singleOf(::ScreensConfigurationDao)
}

val desktopAppModule = module {
    singleOf(::OpenGetBrowserExtensionPageImpl) bind OpenGetBrowserExtensionPage::class
    singleOf(::OpenTeacherToolkitPageImpl) bind OpenTeacherToolkitPage::class
    singleOf(::OpenInstallDriverImpl) bind OpenInstallDriver::class
    singleOf(::OpenReminderLinkImpl) bind OpenReminderLink::class
    singleOf(::AccessibilityPermissionsRestartReminderUseCase)
    single {
        // Platform-specific settings opener; unsupported systems get a no-op
        val settings: OpenAccessibilitySettings = when (HostOS.getHostOs()) {
            OS.MacOS -> OpenMacAccessibilitySettings(get())
            OS.Windows -> OpenWindowsAccessibilitySettings(get())
            else -> OpenAccessibilitySettingsDummy(HostOS.getHostOs())
        }
        // The chosen opener is wrapped, so callers asking for OpenAccessibilitySettings get the
        // decorator; the decorator's second argument is resolved by type.
        OpenAccessibilitySettingsReminderDecorator(settings, get())
    } bind OpenAccessibilitySettings::class
    single{MacOSInformationProvider()}
    singleOf(::ObserveWidgetCommandsUseCaseImpl) bind ObserveWidgetCommandsUseCase::class
    // The OS check runs inside the lambda, so it happens on the first request and the chosen
    // implementation is kept for the rest of the process.
    single <ObserveMicrophonePermissionsStateUseCase> {
        val hostOs = HostOS.getHostOs()
        val useCase =  if (hostOs == OS.MacOS) {
            // Only macOS gets the permission-querying implementation; every other OS gets
            // GrantedMicrophoneAccessUseCase.
            MacMicrophoneAccessUseCase(get(), GetPermissionStatus(), RequestAccessForPermissionType(), GetMacOSVersion())
        } else {
            GrantedMicrophoneAccessUseCase()
        }
        useCase
    }
    singleOf(::ObserveDongleConnectionStateUseCaseImpl) bind ObserveDongleConnectionStateUseCase::class
    singleOf(::ObserveLocalServerErrorsImpl) bind ObserveLocalServerErrorsUseCase::class
    single { reportException {
        // Goes through reportException so a failed native interface is reported, but a missing
        // native library still stops this singleton from being created.
        SoloUIHelper()
    } }
    singleOf(::SoloUIHelperWrapper)
    factoryOf(::SoloGetApplicationName) bind GetApplicationName::class
    // A factory, so each request builds a new GetSoloApplicationScreen and reads the host OS
    // again.
    factory { GetSoloApplicationScreen(HostOS.getHostOs(), get()) }
    factory { AccessibilityPermissions(HostOS.getHostOs()) }
    // Dispatchers.Main needs a main-dispatcher implementation on the classpath at run time; the
    // scope created here belongs to this singleton.
    single { ObserveAccessibilityPermissionsUseCaseImpl(get(), CoroutineScope(Dispatchers.Main)) } bind ObserveAccessibilityPermissionsUseCase::class
    singleOf(::SoloAppWrapper) bind SoloApp::class
    single { CrashReporter.getInstance() }
    single{ ThreadDumpRecorder() }
    factoryOf(::GetDeviceId)
    factoryOf(::CrashReporterPostInitializationSetup)
    // The service gets its own IO-dispatcher scope, and its four other arguments are resolved by
    // type.
    single { FirmwareUpdateServiceImpl(CoroutineScope(Dispatchers.IO), get(), get(),get(), get())} bind IFirmwareUpdateService::class
    // getProperty("datadir") must be set as a Koin property before this singleton is first
    // requested, or Koin throws at resolution.
    single { OriginFirmwareUpdateManager(get(), get(), getProperty("datadir"), get()) } bind FirmwareUpdateManager::class
}

val kmpUiModule = module {
    single { defineDesktopWrapper() }
    // The dark-mode provider is read from the shared DesktopWrapper singleton, so all consumers
    // see the same provider instance.
    single { get<DesktopWrapper>().providerDarkMode }
}

internal fun defineDesktopWrapper() = DesktopWrapper()
fun reportToSentryWithLogs(ex: Throwable) {
    // The log message is fixed text, whatever exception is passed in.
    Log.e("Failed to load interface class com.enuma.soloui.SoloUIArduino", ex)
    SentryReporterImpl.recordException(ex)
}

// Reports native interface load failures; a missing native library is rethrown after reporting
private inline fun reportException(invoke: () -> SoloUIHelper): SoloUIHelper {
    try {
        // also returns the helper even when its interface is invalid, so callers get a working
        // object without the native interface instead of an exception.
        return invoke().also {
            val ex = it._getInterfaceInstantiationException()
            // A report is sent only when the interface is invalid and the helper holds an
            // exception; an invalid interface with no exception is not reported.
            if (!it._isInterfaceValid() && ex != null) {
                reportToSentryWithLogs(ex)
            }
        }
    } catch (ex: UnsatisfiedLinkError) {
        reportToSentryWithLogs(ex)
        // Rethrown after reporting, so Koin resolution of SoloUIHelper fails and the error reaches
        // whoever requested it.
        throw ex
    }
}
