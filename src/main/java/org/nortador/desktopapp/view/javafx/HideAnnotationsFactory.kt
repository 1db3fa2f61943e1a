/*
 * Produces the hide-annotations adapter from two objects resolved out of the Koin scope: the
 * annotations view model and the overlay state.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.annotations.AnnotationsOverlayState
import org.nortador.desktopapp.view.javafx.adapters.HideAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class HideAnnotationsFactory : (Scope, ParametersHolder) -> Any {
    /**
     * The arguments are positional, so the view model must stay first and the overlay state
     * second.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any = HideAnnotationsUseCaseImpl(
        scope.get<AnnotationsViewModel>(),
        scope.get<AnnotationsOverlayState>(),
    )
}
