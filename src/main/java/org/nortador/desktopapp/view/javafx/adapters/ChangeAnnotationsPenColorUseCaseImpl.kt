package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.AnnotationsViewModel
import org.nortador.sharedui.viewmodels.usecases.AnnotationPenColor
import org.nortador.sharedui.viewmodels.usecases.ChangeAnnotationsPenColorUseCase

class ChangeAnnotationsPenColorUseCaseImpl(
    private val annotationsViewModel: AnnotationsViewModel,
) : ChangeAnnotationsPenColorUseCase {
    override fun invoke(color: AnnotationPenColor) {
        annotationsViewModel.changeColor(color)
    }
}
