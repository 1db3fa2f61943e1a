/*
 * Builds a ShortcutHook from ShortcutService, InstantHelper and ObserveLoginStateUseCase, each
 * resolved from the given scope when the factory is invoked. The parameters go unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal object ShortcutHookFactory : (Scope, ParametersHolder) -> ShortcutHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ShortcutHook {
        // The gets run eagerly in this order, so the first unresolvable dependency stops
        // construction before the hook exists.
        val shortcutService = scope.get<ShortcutService>()
        val instantHelper = scope.get<InstantHelper>()
        val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        return ShortcutHook(
            shortcutService = shortcutService,
            instantHelper = instantHelper,
            observeLoginStateUseCase = observeLoginStateUseCase,
        )
    }
}
