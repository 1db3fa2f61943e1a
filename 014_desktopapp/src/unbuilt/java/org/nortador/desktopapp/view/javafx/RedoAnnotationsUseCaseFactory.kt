/*
 * Creates a RedoAnnotationsUseCaseImpl each time it is invoked, backed by the AnnotationsViewModel
 * that the supplied Koin scope resolves.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class RedoAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : AnnotationsViewModel = scope.get()
    // The instance is returned as Any, so the caller must cast it to the use case type.
    return RedoAnnotationsUseCaseImpl(viewModel)
  }
}
