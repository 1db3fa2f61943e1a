/*
 * Builds the desktop app's screen actions, permission use cases, solo helpers and hardware
 * providers inside a Koin scope, where each get() call fills a constructor argument by looking up
 * its declared parameter type. Several factories branch on HostOS.hostOs, so the concrete class
 * chosen for accessibility settings and microphone access depends on the platform the process runs
 * on. Objects built here are chained through the scope, so one factory's output can become another
 * factory's dependency. Only createHardwareProviders reads its ParametersHolder; every other
 * factory ignores it.
 */
package org.nortador.desktopapp

import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.ptt.GrantedMicrophoneAccessUseCase
import org.nortador.desktopapp.ptt.MacMicrophoneAccessUseCase
import org.nortador.desktopapp.view.javafx.adapters.GetSoloApplicationScreen
import org.nortador.desktopapp.view.javafx.adapters.ObserveDongleConnectionStateUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveLocalServerErrorsImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenDiagnosticPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenGetBrowserExtensionPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenPrivacyPolicyPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenTermsAndConditionsPageImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

// Koin binding factories for the desktop app's screen actions,
// accessibility and microphone permission checks, solo helpers and hardware providers.
// Each factory builds one object from the scope's dependencies.
private fun Scope.createOpenLoginPage(params: ParametersHolder): OpenLoginPageImpl =
    OpenLoginPageImpl(
        baseAvatarStateManager = get(),
        desktopWrapper = get(),
        oAuth2Helper = get(),
    )

/**
 * Unlike the login action, logout asks the scope for no baseAvatarStateManager, only the desktop
 * wrapper and the OAuth2 helper.
 */
private fun Scope.createOpenLogoutPage(params: ParametersHolder): OpenLogoutPageImpl =
    OpenLogoutPageImpl(
        desktopWrapper = get(),
        oAuth2Helper = get()
    )

private fun Scope.createOpenPrivacyPolicyPage(params: ParametersHolder): OpenPrivacyPolicyPageImpl =
    OpenPrivacyPolicyPageImpl(
        desktopWrapper = get()
    )

/**
 * The diagnostic action needs stageConfig as well as the desktop wrapper, so both must be
 * resolvable in the scope.
 */
private fun Scope.createOpenDiagnosticPage(params: ParametersHolder): OpenDiagnosticPageImpl =
    OpenDiagnosticPageImpl(
        stageConfig = get(),
        desktopWrapper = get()
    )

private fun Scope.createOpenTermsAndConditionsPage(params: ParametersHolder): OpenTermsAndConditionsPageImpl =
    OpenTermsAndConditionsPageImpl(
        desktopWrapper = get()
    )

/**
 * This is the only page action here that also asks the scope for a restServicesClient.
 */
private fun Scope.createOpenTeacherToolkitPage(params: ParametersHolder): OpenTeacherToolkitPageImpl =
    OpenTeacherToolkitPageImpl(
        desktopWrapper = get(),
        stageConfig = get(),
        restServicesClient = get()
    )

/**
 * No desktopWrapper is taken here; the driver installer is the only lookup.
 */
private fun Scope.createOpenInstallDriver(params: ParametersHolder): OpenInstallDriverImpl =
    OpenInstallDriverImpl(
        driverInstaller = get()
    )

private fun Scope.createOpenReminderLink(params: ParametersHolder): OpenReminderLinkImpl =
    OpenReminderLinkImpl(
        desktopWrapper = get()
    )

private fun Scope.createOpenGetBrowserExtensionPage(params: ParametersHolder): OpenGetBrowserExtensionPageImpl =
    OpenGetBrowserExtensionPageImpl(
        desktopWrapper = get(),
        stageConfig = get()
    )

private fun Scope.createOpenAccessibilitySettingsReminder(params: ParametersHolder): OpenAccessibilitySettingsReminderDecorator {
    // On macOS or Windows the opener gets one argument from the scope. Any other OS gets the
    // dummy, which receives the OS value itself and makes no scope lookup.
    val openAccessibilitySettings: OpenAccessibilitySettings = when (HostOS.hostOs) {
        OS.MacOS -> OpenMacAccessibilitySettings(get())
        OS.Windows -> OpenWindowsAccessibilitySettings(get())
        else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
    }
    // Whatever opener was chosen is wrapped with the restart-reminder use case, so callers always
    // get the decorator type on every platform.
    return OpenAccessibilitySettingsReminderDecorator(
        openAccessibilitySettings = openAccessibilitySettings,
        accessibilityPermissionsRestartReminderUseCase = get()
    )
}

/**
 * Built with no scope lookups, like the local-server-error observer and SoloUIHelper below.
 */
private fun Scope.createObserveWidgetCommands(params: ParametersHolder): ObserveWidgetCommandsUseCaseImpl =
    ObserveWidgetCommandsUseCaseImpl()

/**
 * The declared return type is the shared interface, so callers see
 * ObserveMicrophonePermissionsStateUseCase whichever class the platform branch picks.
 */
private fun Scope.createObserveMicrophonePermissionsState(params: ParametersHolder): ObserveMicrophonePermissionsStateUseCase =
    when (HostOS.hostOs) {
        // On macOS one argument comes from the scope, while the permission-status, access-request
        // and OS-version helpers are created here as new instances rather than looked up. Any
        // other OS gets GrantedMicrophoneAccessUseCase with no arguments.
        OS.MacOS -> MacMicrophoneAccessUseCase(
            get(),
            GetPermissionStatus(),
            RequestAccessForPermissionType(),
            GetMacOSVersion()
        )
        else -> GrantedMicrophoneAccessUseCase()
    }

/**
 * The single positional argument is resolved from the scope by the constructor's parameter type.
 */
private fun Scope.createObserveDongleConnectionState(params: ParametersHolder): ObserveDongleConnectionStateUseCaseImpl =
    ObserveDongleConnectionStateUseCaseImpl(get())

private fun Scope.createObserveLocalServerErrors(params: ParametersHolder): ObserveLocalServerErrorsImpl =
    ObserveLocalServerErrorsImpl()

private fun Scope.createSoloUIHelper(params: ParametersHolder): SoloUIHelper =
    SoloUIHelper()

private fun Scope.createSoloGetApplicationName(params: ParametersHolder): SoloGetApplicationName =
    SoloGetApplicationName(
        stageConfig = get()
    )

/**
 * Two classes share the name SoloUIHelper, so this one is fully qualified. Its soloUIHelper
 * argument resolves to the org.nortador.solouihelper class, which is registered by
 * createSoloUIHelper.
 */
private fun Scope.createViewSoloUIHelper(params: ParametersHolder): org.nortador.desktopapp.view.SoloUIHelper =
    org.nortador.desktopapp.view.SoloUIHelper(
        soloUIHelper = get(),
        getApplicationName = get(),
    )

/**
 * The host OS is read once and passed in when this object is created.
 */
private fun Scope.createGetSoloApplicationScreen(params: ParametersHolder): GetSoloApplicationScreen =
    GetSoloApplicationScreen(HostOS.hostOs)

/**
 * Like the screen lookup above, this receives the host OS value read at creation time.
 */
private fun Scope.createAccessibilityPermissions(params: ParametersHolder): AccessibilityPermissions =
    AccessibilityPermissions(HostOS.hostOs)

/**
 * encryptionKey is the only value taken from the caller's parameters rather than the scope.
 * getOrNull<String>() yields the String passed when this definition is resolved. If none was
 * passed, the factory throws DefinitionParameterException naming the String type, so resolving
 * HardwareProviders without supplying a key fails.
 */
private fun Scope.createHardwareProviders(params: ParametersHolder): HardwareProviders =
    HardwareProviders(
        buttonsProvider = get(),
        usbProvider = get(),
        observeAccessibilityPermissions = get(),
        stageConfig = get(),
        encryptionKey = params.getOrNull<String>()
            ?: throw DefinitionParameterException("No value found for type '${String::class.getFullName()}'")
    )
