/*
 * Constructs a HideAnnotationsUseCaseImpl from two dependencies resolved from the scope: the
 * AnnotationsViewModel and the AnnotationsOverlayState.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class HideAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<AnnotationsViewModel>()
    // Both lookups must succeed in this scope. If either has no definition, Koin's get throws and
    // no use case is built.
    val overlayState = scope.get<AnnotationsOverlayState>()
    return HideAnnotationsUseCaseImpl(viewModel, overlayState)
  }
}
