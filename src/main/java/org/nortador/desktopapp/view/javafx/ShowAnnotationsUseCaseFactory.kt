/*
 * Builds a ShowAnnotationsUseCaseImpl from the scope's AnnotationsViewModel and
 * AnnotationsOverlayState, the same pair HideAnnotationsUseCaseFactory resolves, so show and hide
 * act on whatever instances the scope supplies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ShowAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    // This is resolved before the overlay state, so a missing view model fails first.
    val viewModel = scope.get<AnnotationsViewModel>()
    // Resolution fails if no AnnotationsOverlayState is registered in this scope.
    val annotationsOverlayState = scope.get<AnnotationsOverlayState>()
    return ShowAnnotationsUseCaseImpl(viewModel, annotationsOverlayState)
  }
}
