package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.screenselection.SpotlightOverlayState
import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase

class ShowSpotlightUseCaseImpl(
    private val spotlightViewModel: SpotlightViewModel,
    private val spotlightOverlayState: SpotlightOverlayState,
) : ShowSpotlightUseCase {
    override fun invoke() {
        spotlightViewModel.showSpotlight()
        spotlightOverlayState.setVisibility(true)
    }
}
