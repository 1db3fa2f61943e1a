/*
 * Builds a new HideAnnotationsUseCaseImpl on each call from two scope-resolved dependencies, the
 * AnnotationsViewModel and the AnnotationsOverlayState.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class HideAnnotationsUseCaseFactory : (Scope, ParametersHolder) -> HideAnnotationsUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HideAnnotationsUseCaseImpl {
        // Arguments go in constructor order, view model first and overlay state second; either
        // lookup fails if the scope lacks that definition.
        return HideAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>(), scope.get<AnnotationsOverlayState>())
    }
}
