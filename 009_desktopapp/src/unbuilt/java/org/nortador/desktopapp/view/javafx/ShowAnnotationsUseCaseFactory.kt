package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

/**
 * Koin definition; the parameters are ignored, and the caller must cast the Any result.
 */
class ShowAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<AnnotationsViewModel>()
    // Resolution fails if no HideSpotlightUseCase is registered in this scope.
    val hideSpotlightUseCase = scope.get<HideSpotlightUseCase>()
    return ShowAnnotationsUseCaseImpl(viewModel, hideSpotlightUseCase)
  }
}
