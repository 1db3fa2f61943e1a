/*
 * Builds the desktop app's objects for a Koin container: each function is a Scope extension that
 * pulls its collaborators out of the scope with get<T>() and hands back the finished object. Most
 * of them construct a fresh object per call. CrashReporter is the exception, since it comes from
 * CrashReporter.getInstance(). Several functions branch on HostOS.hostOs, so which concrete class
 * comes back depends on the running OS. The ParametersHolder argument is never read, so every
 * dependency must already be defined in the scope or Koin's get throws at resolution time.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.ScreensConfigurationDao
import org.nortador.desktopapp.view.SoloUIHelperWrapper
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

// Factory functions that build the desktop app's open-page, accessibility, microphone, dongle,
// Solo UI helper and crash-reporting dependencies from the Koin scope.
internal fun Scope.createOpenLogoutPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenLogoutPageImpl {
    // Resolves DesktopWrapper first and then OAuth2Helper; if either has no definition in the
    // scope, get throws and no OpenLogoutPageImpl is built.
    return OpenLogoutPageImpl(
        get<DesktopWrapper>(),
        get<OAuth2Helper>(),
    )
}

internal fun Scope.createOpenPrivacyPolicyPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenPrivacyPolicyPageImpl {
    return OpenPrivacyPolicyPageImpl(get<DesktopWrapper>())
}

internal fun Scope.createOpenDiagnosticPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenDiagnosticPageImpl {
    // Unlike the simpler page openers, this one also needs StageConfig, resolved before
    // DesktopWrapper.
    return OpenDiagnosticPageImpl(get<StageConfig>(), get<DesktopWrapper>())
}

internal fun Scope.createOpenTermsAndConditionsPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenTermsAndConditionsPageImpl {
    return OpenTermsAndConditionsPageImpl(get<DesktopWrapper>())
}

internal fun Scope.createOpenTeacherToolkitPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenTeacherToolkitPageImpl {
    // Needs the REST services client on top of DesktopWrapper and StageConfig, so all three
    // definitions must exist for this page to resolve.
    return OpenTeacherToolkitPageImpl(get<DesktopWrapper>(), get<StageConfig>(), get<NortadorRestServicesClient>())
}

internal fun Scope.createOpenInstallDriverImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenInstallDriverImpl {
    // The only opener here that doesn't use DesktopWrapper; it depends solely on
    // USBDriverInstaller.
    return OpenInstallDriverImpl(get<USBDriverInstaller>())
}

internal fun Scope.createOpenReminderLinkImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenReminderLinkImpl {
    return OpenReminderLinkImpl(get<DesktopWrapper>())
}

internal fun Scope.createOpenGetBrowserExtensionPageImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenGetBrowserExtensionPageImpl {
    return OpenGetBrowserExtensionPageImpl(get<DesktopWrapper>(), get<StageConfig>())
}

internal fun Scope.createOpenAccessibilitySettingsReminderDecorator(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): OpenAccessibilitySettingsReminderDecorator {
    // The wrapped opener is chosen by OS and then combined with the restart-reminder use case.
    // DesktopWrapper is resolved only in the Windows and MacOS branches, so on any other OS it is
    // never requested from the scope.
    return OpenAccessibilitySettingsReminderDecorator(
        when (HostOS.hostOs) {
            OS.Windows -> OpenWindowsAccessibilitySettings(get<DesktopWrapper>())
            OS.MacOS -> OpenMacAccessibilitySettings(get<DesktopWrapper>())
            else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
        },
        get<AccessibilityPermissionsRestartReminderUseCase>(),
    )
}

internal fun Scope.createObserveWidgetCommandsUseCaseImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ObserveWidgetCommandsUseCaseImpl {
    // Takes nothing from the scope, so each call yields an independent instance.
    return ObserveWidgetCommandsUseCaseImpl()
}

internal fun Scope.createObserveMicrophonePermissionsStateUseCase(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ObserveMicrophonePermissionsStateUseCase {
    // The declared return type is the interface, so callers see
    // ObserveMicrophonePermissionsStateUseCase whichever branch runs.
    return when (HostOS.hostOs) {
        // On MacOS only DesktopWrapper comes from Koin; the permission-status, request and
        // OS-version helpers are created directly here, new on each call.
        OS.MacOS -> MacMicrophoneAccessUseCase(
            get<DesktopWrapper>(),
            GetPermissionStatus(),
            RequestAccessForPermissionType(),
            GetMacOSVersion(),
        )
        else -> GrantedMicrophoneAccessUseCase()
    }
}

internal fun Scope.createObserveDongleConnectionStateUseCaseImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ObserveDongleConnectionStateUseCaseImpl {
    return ObserveDongleConnectionStateUseCaseImpl(get<DongleState>())
}

internal fun Scope.createObserveLocalServerErrorsImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ObserveLocalServerErrorsImpl {
    // No dependencies, so a fresh instance per call.
    return ObserveLocalServerErrorsImpl()
}

internal fun Scope.createSoloUIHelper(parametersHolder: ParametersHolder): SoloUIHelper {
    try {
        return SoloUIHelper().apply {
            // The instantiation exception is read up front. It is reported only when the interface
            // is also invalid. An invalid helper with a null exception goes unreported, and the
            // helper is returned in both cases.
            val ex = _getInterfaceInstantiationException()
            if (!_isInterfaceValid() && ex != null) {
                reportToSentryWithLogs(ex)
            }
        }
    } catch (e :UnsatisfiedLinkError) {
        reportToSentryWithLogs(e)
        throw e
    }
}

internal fun Scope.createSoloGetApplicationName(parametersHolder: ParametersHolder): SoloGetApplicationName {
    // Builds the application-name provider from StageConfig alone.
    return SoloGetApplicationName(get<StageConfig>())
}

internal fun Scope.createSoloUIHelperWrapper(parametersHolder: ParametersHolder): SoloUIHelperWrapper {
    // Resolves SoloUIHelper and GetApplicationName by type. Whatever definitions the scope holds
    // for those two types decide what this wrapper receives.
    return SoloUIHelperWrapper(get<SoloUIHelper>(), get<GetApplicationName>())
}

internal fun Scope.createGetSoloApplicationScreen(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): GetSoloApplicationScreen {
    // Receives the current OS together with the screens DAO, so it can pick a screen per platform.
    return GetSoloApplicationScreen(HostOS.hostOs, get<ScreensConfigurationDao>())
}

internal fun Scope.createAccessibilityPermissions(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): AccessibilityPermissions {
    // Built only from the host OS value, with nothing from the scope.
    return AccessibilityPermissions(HostOS.hostOs)
}

internal fun Scope.createObserveAccessibilityPermissionsUseCaseImpl(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ObserveAccessibilityPermissionsUseCaseImpl {
    // Each call creates a new CoroutineScope on Dispatchers.Main, and nothing here ever cancels
    // it. Dispatchers.Main needs a main-dispatcher module on the classpath, or coroutines launched
    // in it fail.
    return ObserveAccessibilityPermissionsUseCaseImpl(get<AccessibilityPermissions>(), CoroutineScope(Dispatchers.Main))
}

internal fun Scope.createSoloAppWrapper(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): SoloAppWrapper {
    // Wraps DesktopWrapper, the same collaborator most page openers above resolve.
    return SoloAppWrapper(get<DesktopWrapper>())
}

internal fun Scope.createCrashReporter(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): CrashReporter {
    // Returns whatever CrashReporter.getInstance() provides instead of constructing a reporter.
    return CrashReporter.getInstance()
}

internal fun Scope.createThreadDumpRecorder(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): ThreadDumpRecorder {
    // No dependencies; a fresh recorder per call.
    return ThreadDumpRecorder()
}

internal fun Scope.createGetDeviceId(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): GetDeviceId {
    // Reads device data through DeviceDataDao, which must be defined before a device id can be
    // resolved.
    return GetDeviceId(get<DeviceDataDao>())
}

internal fun Scope.createCrashReporterPostInitializationSetup(@Suppress("UNUSED_PARAMETER") parametersHolder: ParametersHolder): CrashReporterPostInitializationSetup {
    // Resolves CrashReporter and then GetDeviceId, which in turn pulls DeviceDataDao. This setup
    // therefore depends on the storage definitions as well as the crash reporter.
    return CrashReporterPostInitializationSetup(get<CrashReporter>(), get<GetDeviceId>())
}
