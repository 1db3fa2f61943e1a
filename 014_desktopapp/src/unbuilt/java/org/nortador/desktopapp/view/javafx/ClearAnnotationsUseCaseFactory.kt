/*
 * Builds a ClearAnnotationsUseCaseImpl from the AnnotationsViewModel found in the given Koin
 * scope, creating a fresh instance on every call.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ClearAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    // Whether this view model is shared with other use cases depends on how its own Koin
    // definition is scoped.
    val viewModel : AnnotationsViewModel = scope.get()
    return ClearAnnotationsUseCaseImpl(viewModel)
  }
}
