/*
 * Builds the pen-colour change adapter for desktop by resolving the AnnotationsViewModel from a
 * Koin scope and wrapping it in a new ChangeAnnotationsPenColorUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

/**
 * Factory for ChangeAnnotationsPenColorUseCase implementation for desktop JavaFX.
 */
class ChangeAnnotationsPenColorUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // Koin's get throws if the scope cannot resolve an AnnotationsViewModel, so no adapter is
        // built in that case.
        val annotationsViewModel: AnnotationsViewModel = scope.get()
        return ChangeAnnotationsPenColorUseCaseImpl(annotationsViewModel)
    }
}
