/*
 * Resolves CurrentScreenState from the scope and passes it to a new DiceSceneProvider. The
 * parameters are ignored, and the lookup throws when CurrentScreenState is not registered.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class DiceSceneProviderSingle :
  (Scope, ParametersHolder) -> DiceSceneProvider {

  override fun invoke(scope: Scope, parameters: ParametersHolder): DiceSceneProvider {
    val currentScreenState = scope.get<CurrentScreenState>()

    return DiceSceneProvider(currentScreenState)
  }
}
