/*
 * Builds the desktop app's services from a Koin scope: each private Scope extension constructs one
 * object and resolves its collaborators with get(), so Koin infers each type from the constructor
 * parameter. Several providers depend on objects that other providers here build; for example, the
 * crash-reporter setup needs a GetDeviceId, and GetDeviceId needs a DeviceDataDao. Coroutine-using
 * services get a new CoroutineScope on each call. Two choices are made here rather than by Koin:
 * the diagnostics checker list and the platform-specific screen-capture settings opener.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.scope.Scope
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.crashreporter.ThreadDumpRecorder
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.search.ScreenCaptureImpl
import org.nortador.desktopapp.search.ScreenCaptureUseCaseImpl
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.OpenMacScreenCaptureSettings
import org.nortador.desktopapp.view.javafx.adapters.OpenScreenCaptureSettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings
import org.nortador.solouihelper.SoloScreenCaptureHelper

// Private provider functions that build desktop app dependencies from a Koin scope.

private fun Scope.provideObserveAccessibilityPermissionsUseCase() =
    ObserveAccessibilityPermissionsUseCaseImpl(get(), CoroutineScope(Dispatchers.Main))

private fun Scope.provideSoloAppWrapper() =
    SoloAppWrapper(get())

/**
 * Does not construct a reporter; it returns whatever CrashReporter.getInstance() yields.
 */
private fun Scope.provideCrashReporter() =
    CrashReporter.getInstance()

private fun Scope.provideThreadDumpRecorder() = ThreadDumpRecorder()

private fun Scope.provideGetDeviceId() = GetDeviceId(get<DeviceDataDao>())

/**
 * Resolves the CrashReporter and GetDeviceId registered by the providers above.
 */
private fun Scope.provideCrashReporterPostInitializationSetup() =
    CrashReporterPostInitializationSetup(get<CrashReporter>(), get<GetDeviceId>())

/**
 * A new CoroutineScope on Dispatchers.IO is created on each call, so every service instance gets
 * its own scope rather than sharing one.
 */
private fun Scope.provideFirmwareUpdateService() =
    FirmwareUpdateServiceImpl(
        CoroutineScope(Dispatchers.IO),
        get(),
        get(),
        get(),
        get()
    )

/**
 * The "datadir" Koin property is read when this is constructed, so it must already be defined in
 * the Koin context.
 */
private fun Scope.provideOriginFirmwareUpdateManager() = OriginFirmwareUpdateManager(get(), get(), getProperty("datadir"), get())

private fun Scope.provideQuitOrRestartBroadcastUseCase() = QuitOrRestartBroadcastUseCaseImpl()

private fun Scope.provideOriginSystemProvider() = OriginSystemProvider(get(), get(), get())

private fun Scope.provideOriginUserProvider() = OriginUserProvider(get(), get())

private fun Scope.provideOriginRCUProvider() = OriginRCUProvider(get())

private fun Scope.provideOriginDongleProvider() = OriginDongleProvider(get(), get())

/**
 * The checkers are passed in a fixed list, and this list order is the order the runner receives.
 * The checkers without get() have no injected dependencies, and SpeedChecker takes its two Long
 * arguments as literals.
 */
private fun Scope.provideDiagnosticsRunner(): DiagnosticsRunner =
    DiagnosticsRunner(
        listOf(
            SystemDetailsChecker(get()),

            OriginPermissionChecker(get(), get ()),
            NortadorWhitelistChecker(),
            AWSWhitelistChecker(),
            ChromeExtensionChecker(get()),
            SpeedChecker(3000L,
                5000L),
            NortadorUserChecker(get()),
            DongleChecker(get()),
            RCUChecker(get())
        )
    )

private fun Scope.provideScreenCaptureImpl(): ScreenCaptureImpl =
    ScreenCaptureImpl(get<SoloScreenCaptureHelper>(), HostOS)

private fun Scope.provideSoloScreenCaptureHelper(): SoloScreenCaptureHelper =
    SoloScreenCaptureHelper()

/**
 * The locale is supplied as a lambda rather than a value, so each time it is called it reads the
 * current localizationContextFlow value instead of the locale that held when this was built.
 */
private fun Scope.provideScreenCaptureUseCase(): ScreenCaptureUseCaseImpl =
    ScreenCaptureUseCaseImpl(get<NortadorRestServicesClient>(), { get<LocalizationService>().localizationContextFlow.value.locale })
/**
 * Picks the implementation from the host OS at resolution time: MacOS gets the Mac settings
 * opener, and any other value gets the dummy, which receives that OS value.
 */
private fun Scope.provideOpenScreenCaptureSettings(): OpenScreenCaptureSettings =
    when (HostOS.hostOs) {
        OS.MacOS -> OpenMacScreenCaptureSettings(get())
        else -> OpenScreenCaptureSettingsDummy(HostOS.hostOs)
    }
