/*
 * Builds a new dice-hiding adapter around the DiceViewModel resolved from the supplied Koin scope,
 * returned as Any for definition use.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class HideDiceFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = HideDiceUseCaseImpl(scope.get<DiceViewModel>())
}
