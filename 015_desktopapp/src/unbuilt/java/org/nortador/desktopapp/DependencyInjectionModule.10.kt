/*
 * Builds the firmware update manager, the quit-or-restart use case, the system, user, remote and
 * dongle providers, and the diagnostics runner, each from dependencies resolved out of a Koin
 * scope. Every factory takes a scope and a parameter holder but reads only the scope, so the
 * parameters passed in are ignored. Dependencies such as the USB remote info provider are
 * requested separately by several factories, so whether they share one instance depends on how the
 * scope registers that type. The diagnostics runner asks for providers by their diagnostics
 * interfaces, which ties it to whatever bindings the scope holds for them.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.checker.ChromeExtensionChecker
import org.nortador.desktopapp.checker.OriginPermissionChecker
import org.nortador.desktopapp.checker.providers.OriginDongleProvider
import org.nortador.desktopapp.checker.providers.OriginRCUProvider
import org.nortador.desktopapp.checker.providers.OriginSystemProvider
import org.nortador.desktopapp.checker.providers.OriginUserProvider
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.view.javafx.adapters.QuitOrRestartBroadcastUseCaseImpl
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.DongleProvider
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.diagnostics.checkers.SystemProvider
import org.nortador.diagnostics.checkers.UserProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

// Factory functions that build the desktop app's firmware, provider, and diagnostics objects
// from the Koin scope.

private fun createOriginFirmwareUpdateManager(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): OriginFirmwareUpdateManager {
    // Resolves two USB dependencies and the version metadata store from the scope, and reads the
    // "datadir" Koin property as a String for the data directory.
    return OriginFirmwareUpdateManager(
        scope.get<USBProvider>(),
        scope.get<USBRemoteInfoProvider>(),
        scope.getProperty<String>("datadir"),
        scope.get<FirmwareVersionMetaDataDao>()
    )
}

/**
 * Takes no dependencies, but keeps the same scope and parameter signature as the other factories,
 * with both parameters marked unused.
 */
private fun createQuitOrRestartBroadcastUseCase(@Suppress("UNUSED_PARAMETER") scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): QuitOrRestartBroadcastUseCaseImpl {
    return QuitOrRestartBroadcastUseCaseImpl()
}

/**
 * Combines stage configuration, localization and stored device data into the system provider.
 */
private fun createOriginSystemProvider(scope: Scope, @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder): OriginSystemProvider {
    return OriginSystemProvider(scope.get<StageConfig>(), scope.get<LocalizationService>(), scope.get<DeviceDataDao>())
}

/**
 * Feeds the connection state and login state use cases to the user provider.
 */
private fun createOriginUserProvider(scope: Scope, @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder): OriginUserProvider {
    return OriginUserProvider(scope.get<ObserveConnectionStateUseCase>(), scope.get<ObserveLoginStateUseCase>())
}

/**
 * Reads remote-control data only through the USB remote info provider.
 */
private fun createOriginRCUProvider(scope: Scope, @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder): OriginRCUProvider {
    return OriginRCUProvider(scope.get<USBRemoteInfoProvider>())
}

/**
 * Pairs the dongle connection state use case with the USB remote info provider.
 */
private fun createOriginDongleProvider(scope: Scope, @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder): OriginDongleProvider {
    return OriginDongleProvider(scope.get<ObserveDongleConnectionStateUseCase>(), scope.get<USBRemoteInfoProvider>())
}

/**
 * The providers are looked up by their diagnostics interfaces, not by the Origin classes built
 * above, so the scope's bindings decide which implementations the checkers receive.
 */
private fun createDiagnosticsRunner(scope: Scope, @Suppress("UNUSED_PARAMETER") parameters: ParametersHolder): DiagnosticsRunner {
    // Each call builds a fresh list of nine checkers in this order. Two checkers take no
    // arguments, and the speed checker gets the fixed values 3000L and 5000L.
    return DiagnosticsRunner(
        listOf<Checker>(
            SystemDetailsChecker(scope.get<SystemProvider>()),
            OriginPermissionChecker(scope.get<ObserveAccessibilityPermissionsUseCase>(), scope.get<ObserveMicrophonePermissionsStateUseCase>()),
            NortadorWhitelistChecker(),
            AWSWhitelistChecker(),
            ChromeExtensionChecker(scope.get<ObserveBrowserExtensionConnectionStateUseCase>()),
            SpeedChecker(3000L, 5000L),
            NortadorUserChecker(scope.get<UserProvider>()),
            DongleChecker(scope.get<DongleProvider>()),
            RCUChecker(scope.get<RCUProvider>())
        )
    )
}
