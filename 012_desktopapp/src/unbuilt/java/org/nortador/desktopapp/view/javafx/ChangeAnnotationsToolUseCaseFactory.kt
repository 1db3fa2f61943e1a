/*
 * Builds the tool-change adapter for desktop around the AnnotationsViewModel it resolves, using
 * the Scope-plus-parameters function shape that Koin uses for definitions.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

/**
 * Factory for ChangeAnnotationsToolUseCase implementation for desktop JavaFX.
 */
class ChangeAnnotationsToolUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Each call creates a fresh adapter, and the result is typed Any, so callers cast it before
     * use.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        val annotationsViewModel: AnnotationsViewModel = scope.get()
        return ChangeAnnotationsToolUseCaseImpl(annotationsViewModel)
    }
}
