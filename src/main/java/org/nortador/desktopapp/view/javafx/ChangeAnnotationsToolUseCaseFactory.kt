/*
 * Creates a ChangeAnnotationsToolUseCaseImpl around the AnnotationsViewModel resolved from the
 * Koin scope handed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsToolUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<AnnotationsViewModel>()
    // A new instance is made on every call, wrapping whatever view model the scope resolves.
    return ChangeAnnotationsToolUseCaseImpl(viewModel)
  }
}
