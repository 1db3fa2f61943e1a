/*
 * Builds a new RedoAnnotationsUseCaseImpl on each call, wiring it to the AnnotationsViewModel
 * resolved from the Koin scope passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class RedoAnnotationsUseCaseFactory : (Scope, ParametersHolder) -> RedoAnnotationsUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RedoAnnotationsUseCaseImpl {
        // The parameters holder goes unused, so only the scope decides which view model the redo
        // acts on.
        return RedoAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())
    }
}
