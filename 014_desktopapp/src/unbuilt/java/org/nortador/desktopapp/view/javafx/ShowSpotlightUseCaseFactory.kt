/*
 * Builds a ShowSpotlightUseCaseImpl from three dependencies resolved out of the Koin scope: the
 * spotlight view model, its overlay state and a HideAnnotationsUseCase.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase

class ShowSpotlightUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : SpotlightViewModel = scope.get()
    val overlayState : SpotlightOverlayState = scope.get()
    // This lookup goes through whatever definition the scope holds for HideAnnotationsUseCase,
    // which can be HideAnnotationsUseCaseFactory's output, and it throws if none is registered.
    val hideAnnotationsUseCase : HideAnnotationsUseCase = scope.get()
    return ShowSpotlightUseCaseImpl(viewModel, overlayState, hideAnnotationsUseCase)
  }
}
