/*
 * Builds a ShowSpotlightUseCaseImpl for a Koin definition from three dependencies resolved in the
 * given scope: the spotlight view model, the overlay state and the annotation-hiding use case. The
 * parameters holder is not read.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase

class ShowSpotlightUseCaseFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(factory: Scope, it: ParametersHolder): Any {
        // Koin's get throws if the scope has no matching definition, so all three types must be
        // registered before this factory runs.
        val viewModel = factory.get<SpotlightViewModel>()
        val overlayState = factory.get<SpotlightOverlayState>()
        val hideAnnotations: HideAnnotationsUseCase = factory.get()

        return ShowSpotlightUseCaseImpl(
            viewModel,
            overlayState,
            hideAnnotations,
        )
    }
}
