/*
 * Produces a ClearAnnotationsUseCaseImpl wired to the scope's AnnotationsViewModel, shaped as a
 * function that can be called with a scope and parameters.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ClearAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<AnnotationsViewModel>()
    return ClearAnnotationsUseCaseImpl(viewModel)
  }
}
