/*
 * Builds a new ShowAnnotationsUseCaseImpl on each call from two scope-resolved dependencies, the
 * AnnotationsViewModel and the AnnotationsOverlayState.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.ShowAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ShowAnnotationsUseCaseFactory : (Scope, ParametersHolder) -> ShowAnnotationsUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ShowAnnotationsUseCaseImpl {
        // Arguments go in constructor order, view model first and overlay state second; either
        // lookup fails if the scope lacks that definition.
        return ShowAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>(), scope.get<AnnotationsOverlayState>())
    }
}
