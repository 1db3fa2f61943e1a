/*
 * Each invocation builds an undo adapter for annotations around the AnnotationsViewModel found in
 * the supplied Koin scope, and returns it typed as Any.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class UndoAnnotationsFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = UndoAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())
}
