/*
 * Builds a new ChangeAnnotationsPenColorUseCaseImpl on each call, wiring it to the
 * AnnotationsViewModel resolved from the Koin scope passed in.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsPenColorUseCaseFactory : (Scope, ParametersHolder) -> ChangeAnnotationsPenColorUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ChangeAnnotationsPenColorUseCaseImpl {
        // The parameters holder goes unused, so only the scope decides which view model the use
        // case receives.
        return ChangeAnnotationsPenColorUseCaseImpl(scope.get<AnnotationsViewModel>())
    }
}
