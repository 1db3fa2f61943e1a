/*
 * Creates a RedoAnnotationsUseCaseImpl around the AnnotationsViewModel resolved from the Koin
 * scope given to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class RedoAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    // The view model is resolved on every invoke call, not cached by this factory.
    val viewModel = scope.get<AnnotationsViewModel>()
    return RedoAnnotationsUseCaseImpl(viewModel)
  }
}
