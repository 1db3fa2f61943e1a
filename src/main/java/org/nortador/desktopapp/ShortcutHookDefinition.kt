/*
 * Koin factory for ShortcutHook: it resolves ShortcutService, InstantHelper and
 * ObserveLoginStateUseCase and passes them on in constructor order.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.service.ShortcutService
import org.nortador.desktopapp.startup.impl.ShortcutHook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal object ShortcutHookDefinition : (Scope, ParametersHolder) -> ShortcutHook {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ShortcutHook {
        val shortcutService = scope.get<ShortcutService>()
        val instantHelper = scope.get<InstantHelper>()
        val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        // Arguments are positional, so this order must stay in step with ShortcutHook's
        // constructor parameters.
        return ShortcutHook(
            shortcutService,
            instantHelper,
            observeLoginStateUseCase,
        )
    }

}
