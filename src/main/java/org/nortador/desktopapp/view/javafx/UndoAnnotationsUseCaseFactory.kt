/*
 * Creates an UndoAnnotationsUseCaseImpl wired to the AnnotationsViewModel resolved from the Koin
 * scope passed to invoke.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class UndoAnnotationsUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    // This is the same lookup the redo, clear, tool and pen-color factories perform.
    val viewModel = scope.get<AnnotationsViewModel>()
    return UndoAnnotationsUseCaseImpl(viewModel)
  }
}
