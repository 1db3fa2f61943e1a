/*
 * Builds an OpenLoginPageImpl, resolving its state manager, desktop wrapper and auth helper from
 * the Koin scope by their parameter types.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenLoginPageImpl

private object OpenLoginPageDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        OpenLoginPageImpl(
            stateManager = scope.get(),
            desktopWrapper = scope.get(),
            authHelper = scope.get()
        )
}
