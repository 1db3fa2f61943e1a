/*
 * Builds the show-annotations adapter for desktop from two scope-resolved dependencies, the
 * AnnotationsViewModel and the AnnotationsOverlayState, mirroring HideAnnotationsUseCaseFactory.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

/**
 * Factory for ShowAnnotationsUseCase implementation for desktop JavaFX.
 */
class ShowAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        val annotationsViewModel: AnnotationsViewModel = scope.get()
        // The constructor takes the view model first and the overlay state second, and if the
        // scope resolves each type to a single instance, the show and hide adapters act on the
        // same overlay state.
        val annotationsOverlayState: AnnotationsOverlayState = scope.get()
        return ShowAnnotationsUseCaseImpl(annotationsViewModel, annotationsOverlayState)
    }
}
