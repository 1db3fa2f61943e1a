/*
 * Wires a ShortcutHook with the ShortcutService, the InstantHelper and the
 * ObserveLoginStateUseCase, all resolved from the Koin scope each time the factory runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal object ShortcutHookFactory : Function2<Scope, ParametersHolder, ShortcutHook> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ShortcutHook {
        val service = scope.get<ShortcutService>()
        val instantHelper = scope.get<InstantHelper>()
        // The use case is fetched inline inside the constructor call, after the service and
        // helper, so resolution order is service, helper, then use case.
        return ShortcutHook(
            service = service,
            instantHelper = instantHelper,
            observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>(),
        )
    }
}
