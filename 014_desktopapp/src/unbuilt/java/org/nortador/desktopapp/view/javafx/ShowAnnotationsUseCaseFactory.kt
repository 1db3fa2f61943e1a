/*
 * Builds a ShowAnnotationsUseCaseImpl from three dependencies resolved out of the same Koin scope
 * on each call: the annotations view model, its overlay state and a HideSpotlightUseCase.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

class ShowAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : AnnotationsViewModel = scope.get()
    val overlayState : AnnotationsOverlayState = scope.get()
    // The HideSpotlightUseCase definition must be registered where this scope can see it, and
    // ShowSpotlightUseCaseFactory resolves a HideAnnotationsUseCase in the mirror-image way.
    val hideSpotlightUseCase : HideSpotlightUseCase = scope.get()
    return ShowAnnotationsUseCaseImpl(viewModel, overlayState, hideSpotlightUseCase)
  }
}
