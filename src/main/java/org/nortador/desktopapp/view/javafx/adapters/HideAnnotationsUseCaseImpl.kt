/*
 * Hides annotations in two steps: the view model's hideAnnotations runs first, then the overlay
 * state is set invisible. The use case holds no state of its own.
 */
package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.HideAnnotationsUseCase

class HideAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
    private val annotationsOverlayState: AnnotationsOverlayState,
) : HideAnnotationsUseCase {

    override fun invoke() {
        annotationsViewModel.hideAnnotations()
        annotationsOverlayState.setVisibility(false)
    }
}
