/*
 * Supplies Koin factory functions that build the desktop app's services, use cases and UI
 * adapters. Each one is an extension on a Scope, so that unlabelled constructor arguments are
 * resolved from that same scope with get(). Several factories branch on HostOS.hostOs, picking a
 * macOS, Windows or fallback implementation when the object is created. Only the hardware
 * providers factory reads its ParametersHolder; it takes a String from it. Two factories create
 * their own CoroutineScope, on the Main or IO dispatcher, and hand it to the object they build.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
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
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.solouihelper.SoloUIHelper
import org.nortador.soundrecorder.permissions.mac.GetMacOSVersion
import org.nortador.soundrecorder.permissions.mac.GetPermissionStatus
import org.nortador.soundrecorder.permissions.mac.RequestAccessForPermissionType

// This part of the module holds the factory functions that create the desktop
// app's dependencies from a Koin scope, one function for each definition.

fun Scope.createOpenInstallDriver(it: ParametersHolder) = OpenInstallDriverImpl(get<USBDriverInstaller>())

/**
 * The single get() has its type inferred from the OpenReminderLinkImpl constructor, so a matching
 * definition must already be registered in this scope.
 */
fun Scope.createOpenReminderLink(it: ParametersHolder) = OpenReminderLinkImpl(get())

fun Scope.createOpenGetBrowserExtensionPage(it: ParametersHolder) = OpenGetBrowserExtensionPageImpl(get(), get())

/**
 * The platform opener is chosen once, when the decorator is created, and the decorator wraps it.
 * On hosts other than macOS and Windows the dummy is given the OS value instead of any dependency.
 */
fun Scope.createOpenAccessibilitySettingsReminderDecorator(it: ParametersHolder) =
    OpenAccessibilitySettingsReminderDecorator(
        when (HostOS.hostOs) {
            OS.MacOS -> OpenMacAccessibilitySettings(get())
            OS.Windows -> OpenWindowsAccessibilitySettings(get())
            else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
        },
        get()
    )

fun Scope.createObserveWidgetCommandsUseCase(it: ParametersHolder) = ObserveWidgetCommandsUseCaseImpl()

/**
 * The declared interface return type lets both branches of the when share one type. Only macOS
 * gets the permission-checking implementation; every other host receives
 * GrantedMicrophoneAccessUseCase.
 */
fun Scope.createObserveMicrophonePermissionsStateUseCase(it: ParametersHolder): ObserveMicrophonePermissionsStateUseCase =
    when (HostOS.hostOs) {
        // The three helpers are built directly here rather than resolved from the scope, so each
        // created use case gets its own new instances.
        OS.MacOS ->
            MacMicrophoneAccessUseCase(
                get(),
                GetPermissionStatus(),
                RequestAccessForPermissionType(),
                GetMacOSVersion()
            )

        else -> GrantedMicrophoneAccessUseCase()
    }

fun Scope.createObserveDongleConnectionStateUseCase(it: ParametersHolder): ObserveDongleConnectionStateUseCaseImpl =
    ObserveDongleConnectionStateUseCaseImpl(get())

fun Scope.createObserveLocalServerErrors(it: ParametersHolder): ObserveLocalServerErrorsImpl =
    ObserveLocalServerErrorsImpl()

fun Scope.createSoloUIHelper(it: ParametersHolder): SoloUIHelper = SoloUIHelper()

fun Scope.createSoloGetApplicationName(it: ParametersHolder): SoloGetApplicationName =
    SoloGetApplicationName(get())

/**
 * The fully qualified name separates this desktop view class from the imported
 * org.nortador.solouihelper.SoloUIHelper that createSoloUIHelper returns.
 */
fun Scope.createDesktopSoloUIHelper(it: ParametersHolder): org.nortador.desktopapp.view.SoloUIHelper =
    org.nortador.desktopapp.view.SoloUIHelper(get(), get())

fun Scope.createGetSoloApplicationScreen(it: ParametersHolder): GetSoloApplicationScreen =
    GetSoloApplicationScreen(HostOS.hostOs)

fun Scope.createAccessibilityPermissions(it: ParametersHolder): AccessibilityPermissions =
    AccessibilityPermissions(HostOS.hostOs)

/**
 * Four dependencies come from the scope, and the String comes from the parameters passed at
 * resolution time. Resolving HardwareProviders without supplying a String parameter therefore
 * cannot satisfy this call.
 */
fun Scope.createHardwareProviders(it: ParametersHolder): HardwareProviders =
    HardwareProviders(get(), get(), get(), get(), it.get<String>())

/**
 * Each call builds a new CoroutineScope on Dispatchers.Main, which the observer receives together
 * with the AccessibilityPermissions resolved from this scope.
 */
fun Scope.createObserveAccessibilityPermissionsUseCaseImpl(it: ParametersHolder): ObserveAccessibilityPermissionsUseCaseImpl =
    ObserveAccessibilityPermissionsUseCaseImpl(
        get<AccessibilityPermissions>(),
        CoroutineScope(context = Dispatchers.Main)
    )

fun Scope.createSoloAppWrapper(it: ParametersHolder) = SoloAppWrapper(get())

/**
 * Obtains the instance from CrashReporter.getInstance() instead of constructing one through the
 * scope.
 */
fun Scope.createCrashReporter(it: ParametersHolder) = CrashReporter.getInstance()

fun Scope.createThreadDumpRecorder(it: ParametersHolder) = ThreadDumpRecorder()

fun Scope.createGetDeviceId(it: ParametersHolder) = GetDeviceId(get())

fun Scope.createCrashReporterPostInitializationSetup(it: ParametersHolder) =
    CrashReporterPostInitializationSetup(get(), get())

/**
 * The IO-dispatcher scope is created per call, before the four scope-resolved dependencies are
 * passed in constructor order.
 */
fun Scope.createFirmwareUpdateServiceImpl(it: ParametersHolder) = FirmwareUpdateServiceImpl(
    CoroutineScope(context = Dispatchers.IO),
    get(),
    get(),
    get(),
    get()
)
