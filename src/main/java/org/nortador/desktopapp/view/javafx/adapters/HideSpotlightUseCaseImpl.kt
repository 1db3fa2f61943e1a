/*
 * Hides the spotlight by calling the view model's hideSpotlight and then setting the spotlight
 * overlay state invisible, in that order. The use case keeps no state of its own.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase

class HideSpotlightUseCaseImpl(
    private val spotlightViewModel: SpotlightViewModel,
    private val spotlightOverlayState: SpotlightOverlayState,
) : HideSpotlightUseCase {

    override fun invoke() {
        spotlightViewModel.hideSpotlight()
        spotlightOverlayState.setVisibility(false)
    }
}
