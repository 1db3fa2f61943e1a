/*
 * Resolves AnnotationsViewModel from the given Koin scope and hands it to a new clear-annotations
 * adapter, returned untyped as a definition lambda result.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ClearAnnotationsUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ClearAnnotationsFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = ClearAnnotationsUseCaseImpl(scope.get<AnnotationsViewModel>())

}
