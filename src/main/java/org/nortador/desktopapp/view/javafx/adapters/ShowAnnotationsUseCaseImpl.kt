/*
 * Showing annotations asks the view model to show them, then makes the overlay visible.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.ShowAnnotationsUseCase

class ShowAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
    private val annotationsOverlayState: AnnotationsOverlayState,
): ShowAnnotationsUseCase {

    override fun invoke() {
        annotationsViewModel.showAnnotations()
        // This runs only after showAnnotations returns, so if that call throws, the overlay's
        // visibility is left unchanged.
        annotationsOverlayState.setVisibility(true)
    }
}
