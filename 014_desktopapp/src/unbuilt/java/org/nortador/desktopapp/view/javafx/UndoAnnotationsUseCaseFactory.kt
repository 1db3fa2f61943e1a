/*
 * Creates an UndoAnnotationsUseCaseImpl on every invocation, wired to the AnnotationsViewModel
 * resolved from the given Koin scope.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class UndoAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : AnnotationsViewModel = scope.get()
    // The parameters holder is never read, so any values passed to it at resolution time have no
    // effect on the result.
    return UndoAnnotationsUseCaseImpl(viewModel)
  }
}
