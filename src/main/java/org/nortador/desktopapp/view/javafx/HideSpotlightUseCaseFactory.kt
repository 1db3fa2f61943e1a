/*
 * Builds a HideSpotlightUseCaseImpl for a Koin definition from the spotlight view model and
 * overlay state in the scope, ignoring lookup parameters.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel

class HideSpotlightUseCaseFactory : (Scope, ParametersHolder) -> Any {
    /**
     * Both dependencies are resolved again on every call.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any =
        HideSpotlightUseCaseImpl(scope.get<SpotlightViewModel>(), scope.get<SpotlightOverlayState>())
}
