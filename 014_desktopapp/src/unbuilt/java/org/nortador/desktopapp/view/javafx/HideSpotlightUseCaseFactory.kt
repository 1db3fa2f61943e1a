/*
 * Produces a HideSpotlightUseCaseImpl by resolving SpotlightViewModel and SpotlightOverlayState
 * from the Koin scope and passing both to its constructor.
 */
package org.nortador.desktopapp.view.javafx

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.SpotlightOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel

class HideSpotlightUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel : SpotlightViewModel = scope.get()
    // ShowSpotlightUseCaseFactory resolves this same overlay-state type from the scope, so the
    // hide and show use cases may share one instance when Koin registers it as a singleton.
    val overlayState : SpotlightOverlayState = scope.get()
    return HideSpotlightUseCaseImpl(viewModel, overlayState)
  }
}
