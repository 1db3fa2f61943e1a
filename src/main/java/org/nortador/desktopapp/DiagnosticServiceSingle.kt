/*
 * Assembles DiagnosticServiceImpl from seven observe use cases taken from the Koin scope:
 * connection state, login state, dongle connection, browser extension connection, accessibility
 * permissions, web server started and microphone permissions. Each is resolved by type at
 * construction time, so if any one has no definition, Koin throws and no service is built; the
 * parameters holder goes unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.impl.DiagnosticServiceImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveAccessibilityPermissionsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveBrowserExtensionConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

internal object DiagnosticServiceSingle : (Scope, ParametersHolder) -> DiagnosticServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): DiagnosticServiceImpl {
        // Arguments are positional, so this order must follow the constructor's parameter list.
        return DiagnosticServiceImpl(
            scope.get<ObserveConnectionStateUseCase>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<ObserveDongleConnectionStateUseCase>(),
            scope.get<ObserveBrowserExtensionConnectionStateUseCase>(),
            scope.get<ObserveAccessibilityPermissionsUseCase>(),
            scope.get<ObserveWebServerStartedUseCase>(),
            scope.get<ObserveMicrophonePermissionsStateUseCase>()
        )
    }
}
