package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.view.SoloUIHelperWrapper
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveProxyRequestCredentialsStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

val desktopAppModule = module {
    // SERVICES
    singleOf(::OpenPrivacyPolicyPageImpl)
    singleOf(::OpenDiagnosticPageImpl)
    singleOf(::OpenTermsAndConditionsPageImpl)
    singleOf(::OpenTeacherToolkitPageImpl)
    singleOf(::OpenInstallDriverImpl)
    singleOf(::OpenReminderLinkImpl)
    singleOf(::OpenGetBrowserExtensionPageImpl)

    // Registered under the decorator type itself, so consumers must ask for
    // OpenAccessibilitySettingsReminderDecorator. Hosts other than macOS and Windows get a dummy
    // opener.
    single<OpenAccessibilitySettingsReminderDecorator> {
        return@single OpenAccessibilitySettingsReminderDecorator(
            wrapped = when (HostOS.hostOs) {
                OS.MacOS -> OpenMacAccessibilitySettings(desktopWrapper = get())
                OS.Windows -> OpenWindowsAccessibilitySettings(desktopWrapper = get())
                else -> OpenAccessibilitySettingsDummy(hostOs = HostOS.hostOs)
            },
            reminderUseCase = get()
        )
    }
    singleOf(::ObserveWidgetCommandsUseCaseImpl)
    // Only macOS builds the native permission helpers; every other host gets
    // GrantedMicrophoneAccessUseCase.
    single<ObserveMicrophonePermissionsStateUseCase> {
        when (HostOS.hostOs) {
            OS.MacOS -> MacMicrophoneAccessUseCase(
                desktopWrapper = get(),
                getPermissionStatus = GetPermissionStatus(),
                requestAccessForPermissionType = RequestAccessForPermissionType(),
                getMacOSVersion = GetMacOSVersion()
            )

            else -> GrantedMicrophoneAccessUseCase()
        }
    }
    singleOf(::ObserveDongleConnectionStateUseCaseImpl)
    singleOf(::ObserveProxyRequestCredentialsStateUseCaseImpl)
    singleOf(::ObserveLocalServerErrorsImpl)
    // Native helper: load failures are reported before being rethrown
    single<SoloUIHelper> {
        // If the native interface reports an instantiation error, it is sent to Sentry but the
        // instance is still returned, so callers must check _isInterfaceValid() themselves. The
        // error is only reported when the interface is invalid and an exception was recorded.
        @Suppress("TooGenericExceptionCaught")
        try {
            return@single SoloUIHelper().apply {
                val e = _getInterfaceInstantiationException()
                if (!_isInterfaceValid() && e != null) {
                    reportToSentryWithLogs(e)
                }
            }
        } catch (e: UnsatisfiedLinkError) {
            // A missing native library is reported, then rethrown so resolving SoloUIHelper fails
            // instead of yielding an unusable object.
            reportToSentryWithLogs(e)
            throw e
        }
    }
    // Bound as GetApplicationName so interface lookups, such as solGetAppName below, resolve to
    // it. Being a factory, each lookup gets a new instance.
    factoryOf(::SoloGetApplicationName) { bind<GetApplicationName>() }
    single<SoloUIHelperWrapper> {
        SoloUIHelperWrapper(
            soloUIHelper = get(),
            solGetAppName = get()
        )
    }
    // A factory, so each injection builds a new instance with the host OS read at that moment.
    factory<GetSoloApplicationScreen> {
        GetSoloApplicationScreen(
            os = HostOS.hostOs,
            screenConfigurationDao = get()
        )
    }
    factory<AccessibilityPermissions> {
        AccessibilityPermissions(hostOs = HostOS.hostOs)
    }
    // As a single, one scope serves the whole app. Its work runs on Dispatchers.Main, which needs
    // a Main dispatcher implementation on the classpath.
    single<ObserveAccessibilityPermissionsUseCaseImpl> {
        ObserveAccessibilityPermissionsUseCaseImpl(
            accessibilityPermissions = get(),
            scope = CoroutineScope(Dispatchers.Main)
        )
    }
    single<SoloAppWrapper> {
        SoloAppWrapper(desktopWrapper = get())
    }
    // Koin caches whatever getInstance() returns on first resolution.
    single<CrashReporter> {
        return@single CrashReporter.Companion.getInstance()
    }
    single<ThreadDumpRecorder> {
        return@single ThreadDumpRecorder()
    }
    factoryOf(::GetDeviceId)
    factoryOf(::CrashReporterPostInitializationSetup)
}
