/*
 * Builds a ShortcutServiceImpl from five dependencies resolved from the Koin scope at
 * construction, plus one resolved later.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.impl.ShortcutServiceImpl

private object ShortcutServiceDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        ShortcutServiceImpl(
            shortcutDataDao = scope.get(),
            nortadorRestServicesClient = scope.get(),
            clientCore = lazy { scope.get() },
            observeUserInputErrorEvents = scope.get(),
            desktopWrapper = scope.get(),
            stageConfig = scope.get()
        )
}
