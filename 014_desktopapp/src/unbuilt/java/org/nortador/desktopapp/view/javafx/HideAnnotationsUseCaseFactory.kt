/*
 * Produces a HideAnnotationsUseCaseImpl that receives both the AnnotationsViewModel and the
 * AnnotationsOverlayState from the Koin scope, so the use case holds the view model and the
 * overlay state together.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class HideAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : AnnotationsViewModel = scope.get()
    // The overlay state is a second scope lookup, and it must be registered alongside the view
    // model for this factory to succeed.
    val overlayState : AnnotationsOverlayState = scope.get()
    return HideAnnotationsUseCaseImpl(viewModel, overlayState)
  }
}
