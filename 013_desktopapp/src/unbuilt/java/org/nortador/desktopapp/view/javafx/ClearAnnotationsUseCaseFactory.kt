/*
 * Builds a new ClearAnnotationsUseCaseImpl on each call, wiring it to the AnnotationsViewModel
 * resolved from the Koin scope passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ClearAnnotationsUseCaseFactory : (Scope, ParametersHolder) -> ClearAnnotationsUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ClearAnnotationsUseCaseImpl {
        // The parameters holder goes unused, so only the scope decides which view model is
        // cleared.
        return ClearAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())
    }
}
