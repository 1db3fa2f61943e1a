package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.RedoAnnotationsUseCase

class RedoAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : RedoAnnotationsUseCase {
    override fun invoke() {
        annotationsViewModel.redoAnnotations()
    }
}
