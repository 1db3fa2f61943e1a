/*
 * Creates a ShowDiceUseCaseImpl bound to the DiceViewModel resolved from the given Koin scope, the
 * counterpart of HideDiceUseCaseFactory.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ShowDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class ShowDiceUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<DiceViewModel>()
    // A new implementation is built on each invoke.
    return ShowDiceUseCaseImpl(viewModel)
  }
}
