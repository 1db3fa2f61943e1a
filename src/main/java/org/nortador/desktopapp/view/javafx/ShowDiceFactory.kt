/*
 * Resolves DiceViewModel from the Koin scope passed in and wraps it in a new dice-showing adapter,
 * returned as Any.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class ShowDiceFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, it: ParametersHolder): Any = ShowDiceUseCaseImpl(scope.get<DiceViewModel>())
}
