/*
 * Creates a HideDiceUseCaseImpl bound to the DiceViewModel resolved from the given Koin scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.HideDiceUseCaseImpl
import org.nortador.sharedui.viewmodels.DiceViewModel

class HideDiceUseCaseFactory: (Scope, ParametersHolder) -> Any {
  override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
    val viewModel = scope.get<DiceViewModel>()
    // The return type is Any, so callers get no compile-time type and must cast.
    return HideDiceUseCaseImpl(viewModel)
  }
}
