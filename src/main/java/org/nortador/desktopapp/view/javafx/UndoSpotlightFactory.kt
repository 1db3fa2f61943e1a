/*
 * Pulls SpotlightViewModel from the given Koin scope and wraps it in a new spotlight-undo adapter,
 * returned as Any for use as a definition lambda.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.UndoSpotlightUseCaseImpl
import org.nortador.sharedui.viewmodels.SpotlightViewModel

class UndoSpotlightFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = UndoSpotlightUseCaseImpl(scope.get<SpotlightViewModel>())

}
