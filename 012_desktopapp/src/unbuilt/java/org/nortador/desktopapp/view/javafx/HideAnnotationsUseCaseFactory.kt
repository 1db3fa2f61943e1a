/*
 * Builds the hide-annotations adapter for desktop, which, unlike the single-dependency factories
 * here, needs both the AnnotationsViewModel and the AnnotationsOverlayState resolved from the Koin
 * scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

/**
 * Factory for HideAnnotationsUseCase implementation for desktop JavaFX.
 */
class HideAnnotationsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        val annotationsViewModel: AnnotationsViewModel = scope.get()
        // Both lookups run against the same scope, and a missing definition for either makes get
        // throw before any adapter is built.
        val annotationsOverlayState: AnnotationsOverlayState = scope.get()
        return HideAnnotationsUseCaseImpl(annotationsViewModel, annotationsOverlayState)
    }
}
