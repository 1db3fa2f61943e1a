/*
 * Koin definition that builds a DiceSceneProvider around the CurrentScreenState resolved from the
 * scope; the parameters argument is unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

internal class DiceSceneProviderDefinition : (Scope, ParametersHolder) -> DiceSceneProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DiceSceneProvider {
        // Resolution fails here if no CurrentScreenState is registered.
        return DiceSceneProvider(
          scope.get<CurrentScreenState>()
        )
    }
}
