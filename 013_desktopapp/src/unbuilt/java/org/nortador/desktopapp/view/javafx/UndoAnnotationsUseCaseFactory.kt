/*
 * Builds a new UndoAnnotationsUseCaseImpl on each call, wiring it to the AnnotationsViewModel
 * resolved from the Koin scope passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class UndoAnnotationsUseCaseFactory : (Scope, ParametersHolder) -> UndoAnnotationsUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): UndoAnnotationsUseCaseImpl {
        // The parameters holder goes unused, so only the scope decides which view model the undo
        // acts on.
        return UndoAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())
    }
}
