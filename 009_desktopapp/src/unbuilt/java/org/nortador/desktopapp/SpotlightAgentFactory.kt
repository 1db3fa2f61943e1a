/*
 * Builds a SpotlightAgent from the show, hide and undo spotlight use cases and the remote config,
 * all resolved from the Koin scope. Construction parameters are ignored, and the result is typed
 * as Any.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class SpotlightAgentFactory: (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        // The arguments go in positionally, so their order must match the SpotlightAgent
        // constructor. Resolution fails if any dependency is missing from the scope.
        return SpotlightAgent(
            scope.get<ShowSpotlightUseCase>(),
            scope.get<HideSpotlightUseCase>(),
            scope.get<UndoSpotlightUseCase>(),
            scope.get<RemoteConfig>()
        )
    }
}
