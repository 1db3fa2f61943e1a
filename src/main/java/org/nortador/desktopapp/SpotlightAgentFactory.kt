/*
 * Builds a SpotlightAgent from the show, hide and undo spotlight use cases and the remote
 * configuration, all resolved from the given Koin scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class SpotlightAgentFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val showUseCase = scope.get<ShowSpotlightUseCase>()
        val hideUseCase = scope.get<HideSpotlightUseCase>()
        val undoUseCase = scope.get<UndoSpotlightUseCase>()
        val remoteConfig = scope.get<RemoteConfig>()
        // Each call constructs a new agent, with the arguments in constructor order. The
        // parameters holder plays no part.
        return SpotlightAgent(
            showUseCase,
            hideUseCase,
            undoUseCase,
            remoteConfig,
        )
    }
}
