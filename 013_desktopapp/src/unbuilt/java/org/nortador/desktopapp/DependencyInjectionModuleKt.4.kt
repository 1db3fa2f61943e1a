/*
 * Builds the desktop app's diagnostics objects from dependencies resolved out of a Koin scope.
 * Each private factory pulls its constructor arguments with scope.get and returns a new instance.
 * Four factories build the Origin providers, and the last puts nine checkers into a
 * DiagnosticsRunner. Every scope.get call needs a matching definition in the scope, or Koin throws
 * when that factory runs.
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
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.diagnostics.DiagnosticsRunner
import org.nortador.diagnostics.checkers.AWSWhitelistChecker
import org.nortador.diagnostics.checkers.DongleChecker
import org.nortador.diagnostics.checkers.NortadorUserChecker
import org.nortador.diagnostics.checkers.NortadorWhitelistChecker
import org.nortador.diagnostics.checkers.RCUChecker
import org.nortador.diagnostics.checkers.RCUProvider
import org.nortador.diagnostics.checkers.SpeedChecker
import org.nortador.diagnostics.checkers.SystemDetailsChecker
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

// Koin single definitions for the desktop app's diagnostics: the providers and the
// diagnostics runner, built from objects resolved out of the Koin scope.

private fun createOriginDongleProvider(
    scope: Scope,
    parameters: ParametersHolder
): OriginDongleProvider {
    // The USB remote info provider is also requested by the RCU provider factory, so whether both
    // get one shared instance depends on how it is defined in Koin.
    return OriginDongleProvider(
        scope.get<ObserveDongleConnectionStateUseCase>(),
        scope.get<USBRemoteInfoProvider>(),
    )
}

private fun createOriginSystemProvider(
    scope: Scope,
    parameters: ParametersHolder
): OriginSystemProvider {
    // Arguments are positional, so their order must match the OriginSystemProvider constructor:
    // stage config, localization service, then device data DAO.
    return OriginSystemProvider(
        scope.get<StageConfig>(),
        scope.get<LocalizationService>(),
        scope.get<DeviceDataDao>(),
    )
}

private fun createOriginUserProvider(
    scope: Scope,
    parameters: ParametersHolder
): OriginUserProvider {
    // Only the connection-state and login-state use cases are resolved here.
    return OriginUserProvider(
        scope.get<ObserveConnectionStateUseCase>(),
        scope.get<ObserveLoginStateUseCase>(),
    )
}

private fun createOriginRcuProvider(
    scope: Scope,
    parameters: ParametersHolder
): OriginRCUProvider {
    return OriginRCUProvider(
        scope.get<USBRemoteInfoProvider>()
    )
}

private fun createDiagnosticsRunner(
    scope: Scope,
    parameters: ParametersHolder
): DiagnosticsRunner {
    // The untyped scope.get() calls depend on Kotlin inferring the type from each checker's
    // constructor, so changing a parameter type changes which definition is resolved. The three
    // checkers that take no arguments are built directly rather than resolved. RCUChecker names
    // RCUProvider explicitly and gets whatever the scope binds to that type.
    return DiagnosticsRunner(
        listOf(
            SystemDetailsChecker(scope.get()),
            OriginPermissionChecker(
                scope.get<ObserveAccessibilityPermissionsUseCase>(),
                scope.get<ObserveMicrophonePermissionsStateUseCase>()
            ),
            NortadorWhitelistChecker(),
            AWSWhitelistChecker(),
            ChromeExtensionChecker(scope.get()),
            SpeedChecker(),
            NortadorUserChecker(scope.get()),
            DongleChecker(scope.get()),
            RCUChecker(scope.get<RCUProvider>()),
        )
    )
}
