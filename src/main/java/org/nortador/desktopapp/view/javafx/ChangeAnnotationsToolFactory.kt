/*
 * Wraps the AnnotationsViewModel resolved from the passed Koin scope in the tool-change adapter,
 * and returns it as Any so it fits a definition lambda.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ChangeAnnotationsToolUseCaseImpl
import org.nortador.sharedui.viewmodels.AnnotationsViewModel

class ChangeAnnotationsToolFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = ChangeAnnotationsToolUseCaseImpl(scope.get<AnnotationsViewModel>())
}
