/*
 * Builds a DiceSceneProvider around the CurrentScreenState resolved from the scope. Resolution
 * fails if that state is not registered. Parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.dice.DiceSceneProvider
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class DiceSceneProviderFactory: (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        return DiceSceneProvider(scope.get<CurrentScreenState>())
    }
}
