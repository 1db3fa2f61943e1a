/*
 * Creates a redo adapter for annotations from the AnnotationsViewModel in the given Koin scope,
 * and returns it untyped so the class can act as a definition lambda.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.RedoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class RedoAnnotationsFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = RedoAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())

}
