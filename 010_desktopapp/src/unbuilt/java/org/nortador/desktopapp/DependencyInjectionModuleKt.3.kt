/*
 * Private factory functions, each taking a Koin Scope and ParametersHolder, build one desktop
 * dependency by resolving its collaborators from the scope with get(). Several choose an
 * implementation from HostOS.hostOs, so macOS, Windows and other hosts get different accessibility
 * and microphone objects. Some create their own CoroutineScope on the Main or IO dispatcher. One
 * reads the "datadir" Koin property, so that property must be set before it runs. Only
 * hardwareProviders reads from params; the rest ignore it. Any get() whose type has no registered
 * definition fails when the factory runs.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.StageConfig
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
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenReminderLinkImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

// Private factory functions that build the desktop app's dependencies from the Koin scope.
private fun openInstallDriver(scope: Scope, params: ParametersHolder) = OpenInstallDriverImpl(scope.get())

private fun openReminderLink(scope: Scope, params: ParametersHolder) = OpenReminderLinkImpl(scope.get())

/**
 * Both arguments are resolved by the constructor's parameter types, so their order follows the
 * OpenGetBrowserExtensionPageImpl constructor.
 */
private fun openGetBrowserExtensionPage(scope: Scope, params: ParametersHolder): OpenGetBrowserExtensionPageImpl {
    return OpenGetBrowserExtensionPageImpl(scope.get(), scope.get())
}

/**
 * The OS-specific opener is always wrapped in the reminder decorator. For a host that is neither
 * MacOS nor Windows, a dummy that receives the OS value is wrapped instead, so this factory never
 * fails on the OS check.
 */
private fun openAccessibilitySettingsReminder(
    scope: Scope,
    params: ParametersHolder
): OpenAccessibilitySettingsReminderDecorator = OpenAccessibilitySettingsReminderDecorator(
    when (HostOS.hostOs) {
        // The macOS and Windows openers both take the DesktopWrapper from the scope; only the
        // dummy branch skips it.
        OS.MacOS -> OpenMacAccessibilitySettings(scope.get<DesktopWrapper>())
        OS.Windows -> OpenWindowsAccessibilitySettings(scope.get<DesktopWrapper>())
        else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
    },
    scope.get<AccessibilityPermissionsRestartReminderUseCase>()
)

private fun observeWidgetCommands(scope: Scope, params: ParametersHolder) = ObserveWidgetCommandsUseCaseImpl()

/**
 * macOS gets a use case built from one scoped dependency plus fresh GetPermissionStatus,
 * RequestAccessForPermissionType and GetMacOSVersion instances. Every other host gets
 * GrantedMicrophoneAccessUseCase, which needs nothing from the scope.
 */
private fun observeMicrophonePermissionsState(scope: Scope, params: ParametersHolder): ObserveMicrophonePermissionsStateUseCase {
    return when (HostOS.hostOs) {
        OS.MacOS -> MacMicrophoneAccessUseCase(
            scope.get(),
            GetPermissionStatus(),
            RequestAccessForPermissionType(),
            GetMacOSVersion()
        )
        else -> GrantedMicrophoneAccessUseCase()
    }
}

private fun observeDongleConnectionState(scope: Scope, params: ParametersHolder) =
    ObserveDongleConnectionStateUseCaseImpl(scope.get())

private fun observeLocalServerErrors(scope: Scope, params: ParametersHolder) = ObserveLocalServerErrorsImpl()

private fun createSoloUIHelper(scope: Scope, params: ParametersHolder) = SoloUIHelper()

private fun soloGetApplicationName(scope: Scope, params: ParametersHolder): SoloGetApplicationName {
    return SoloGetApplicationName(scope.get())
}

/**
 * Two classes are named SoloUIHelper. The fully qualified view class wraps the imported
 * org.nortador.solouihelper one, which is resolved from the scope, together with whatever
 * GetApplicationName is bound to.
 */
private fun viewSoloUIHelper(scope: Scope, params: ParametersHolder): org.nortador.desktopapp.view.SoloUIHelper {
    return org.nortador.desktopapp.view.SoloUIHelper(
        scope.get<SoloUIHelper>(),
        scope.get<GetApplicationName>(),
    )
}

/**
 * GetSoloApplicationScreen and AccessibilityPermissions below take the host OS value directly,
 * with no scope lookups.
 */
private fun getSoloApplicationScreen(scope: Scope, params: ParametersHolder) =
    GetSoloApplicationScreen(HostOS.hostOs)

private fun accessibilityPermissions(scope: Scope, params: ParametersHolder) =
    AccessibilityPermissions(HostOS.hostOs)

private fun hardwareProviders(
    scope: Scope,
    params: ParametersHolder
): HardwareProviders {
    // The last argument comes from the injection parameters, not the scope, so a caller resolving
    // HardwareProviders must supply that parameter. Without it, resolution fails.
    return HardwareProviders(
        scope.get<NativeButtonProvider>(),
        scope.get<USBProvider>(),
        scope.get<ObserveAccessibilityPermissionsUseCase>(),
        scope.get<StageConfig>(),
        params.get(),
    )
}

/**
 * Each call creates a new CoroutineScope on Dispatchers.Main for this use case. Dispatchers.Main
 * needs a main-dispatcher implementation on the classpath before work is launched on it.
 */
private fun observeAccessibilityPermissionsImpl(scope: Scope, params: ParametersHolder) =
    ObserveAccessibilityPermissionsUseCaseImpl(
        scope.get<AccessibilityPermissions>(),
        CoroutineScope(Dispatchers.Main),
    )

private fun soloAppWrapper(scope: Scope, params: ParametersHolder) = SoloAppWrapper(scope.get())

/**
 * This factory returns CrashReporter.getInstance() instead of calling a constructor.
 */
private fun crashReporter(scope: Scope, params: ParametersHolder) = CrashReporter.getInstance()
private fun threadDumpRecorder(scope: Scope, params: ParametersHolder) = ThreadDumpRecorder()
private fun getDeviceId(scope: Scope, params: ParametersHolder) = GetDeviceId(scope.get())
/**
 * The two constructor arguments are resolved by type from the scope.
 */
private fun crashReporterPostInitializationSetup(scope: Scope,
                                                 params: ParametersHolder): CrashReporterPostInitializationSetup {
    return CrashReporterPostInitializationSetup(scope.get(), scope.get())
}

/**
 * Each call creates a new CoroutineScope on Dispatchers.IO for the service. The four remaining
 * arguments are resolved by the constructor's parameter types.
 */
private fun firmwareUpdateService(scope: Scope, params: ParametersHolder): FirmwareUpdateServiceImpl {
    return FirmwareUpdateServiceImpl(
        CoroutineScope(Dispatchers.IO),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}

/**
 * The third argument is the "datadir" Koin property, not a bean. If that property was never set,
 * this factory fails when the manager is first requested.
 */
private fun originFirmwareUpdateManager(scope: Scope, params: ParametersHolder): OriginFirmwareUpdateManager {
    return OriginFirmwareUpdateManager(
        scope.get(),
        scope.get(),
        scope.getProperty("datadir"),
        scope.get()
    )
}

/**
 * This use case takes no collaborators from the scope or the parameters.
 */
private fun quitOrRestartBroadcastUseCase(scope: Scope, params: ParametersHolder): QuitOrRestartBroadcastUseCaseImpl {
    return QuitOrRestartBroadcastUseCaseImpl()
}
