package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.SpotlightViewModel
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class UndoSpotlightUseCaseImpl(
    private val spotlightViewModel: SpotlightViewModel,
) : UndoSpotlightUseCase {
    override fun invoke() {
        spotlightViewModel.undoSpotlight()
    }
}
