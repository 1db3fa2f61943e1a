/*
 * Builds a ShowSpotlightUseCaseImpl from a SpotlightViewModel and a HideAnnotationsUseCase, both
 * resolved from the Koin scope passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase

class ShowSpotlightUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<SpotlightViewModel>()
    val hideAnnotationsUseCase = scope.get<HideAnnotationsUseCase>()
    // Each invoke call constructs a new implementation, and the result is typed Any, so callers
    // must cast it.
    return ShowSpotlightUseCaseImpl(viewModel, hideAnnotationsUseCase)
  }
}
