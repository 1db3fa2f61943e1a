/*
 * Makes the pen-color change adapter around the AnnotationsViewModel from the supplied Koin scope,
 * and returns it as Any so it can serve as a definition lambda.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsPenColorUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsPenColorFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = ChangeAnnotationsPenColorUseCaseImpl(scope.get<AnnotationsViewModel>())
}
