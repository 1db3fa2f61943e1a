/*
 * Creates an UndoSpotlightUseCaseImpl around the SpotlightViewModel resolved from the Koin scope,
 * the same view model type ShowSpotlightUseCaseFactory resolves.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel

class UndoSpotlightUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<SpotlightViewModel>()
    // A new instance is returned as Any on each call.
    return UndoSpotlightUseCaseImpl(viewModel)
  }
}
