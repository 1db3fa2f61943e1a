package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.ClearAnnotationsUseCase

class ClearAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : ClearAnnotationsUseCase {
    override fun invoke() {
        annotationsViewModel.clearAnnotations()
    }
}
