package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.UndoAnnotationsUseCase

class UndoAnnotationsUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : UndoAnnotationsUseCase {
    override fun invoke() {
        annotationsViewModel.undoAnnotations()
    }
}
