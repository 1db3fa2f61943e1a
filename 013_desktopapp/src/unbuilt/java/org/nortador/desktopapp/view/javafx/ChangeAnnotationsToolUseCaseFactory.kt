/*
 * Builds a new ChangeAnnotationsToolUseCaseImpl on each call, wiring it to the
 * AnnotationsViewModel resolved from the Koin scope passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsToolUseCaseFactory : (Scope, ParametersHolder) -> ChangeAnnotationsToolUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ChangeAnnotationsToolUseCaseImpl {
        // Koin's get fails here if the scope cannot supply an AnnotationsViewModel; the parameters
        // are ignored.
        return ChangeAnnotationsToolUseCaseImpl(scope.get<AnnotationsViewModel>())
    }
}
