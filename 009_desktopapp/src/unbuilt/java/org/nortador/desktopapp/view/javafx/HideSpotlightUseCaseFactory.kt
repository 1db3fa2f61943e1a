/*
 * Builds a HideSpotlightUseCaseImpl from a Koin scope, resolving its view model and overlay state
 * by parameter type; the passed parameters go unused.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl

class HideSpotlightUseCaseFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return HideSpotlightUseCaseImpl(
            spotlightViewModel = scope.get(),
            spotlightOverlayState = scope.get(),
        )
    }
}
