/*
 * Builds a ShowAnnotationsUseCaseImpl from three objects resolved out of the given Koin scope: the
 * annotations view model, the overlay state and the spotlight-hiding use case.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

class ShowAnnotationsFactory : (Scope, ParametersHolder) -> Any {
    /**
     * Every call builds a new adapter, and Koin throws if any of the three types has no
     * definition.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any =
        ShowAnnotationsUseCaseImpl(
            scope.get<AnnotationsViewModel>(),
            scope.get<AnnotationsOverlayState>(),
            scope.get<HideSpotlightUseCase>(),
        )
}
