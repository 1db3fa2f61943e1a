/*
 * Builds a SpotlightAgent from three spotlight use cases and RemoteConfig, all resolved from the
 * given scope. The parameters are never read, and any unregistered dependency makes its scope.get
 * call throw.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

class SpotlightAgentSingle : (Scope, ParametersHolder) -> SpotlightAgent {

  override fun invoke(scope: Scope, parameters: ParametersHolder): SpotlightAgent {
    val showSpotlightUseCase = scope.get<ShowSpotlightUseCase>()
    val hideSpotlightUseCase = scope.get<HideSpotlightUseCase>()
    val undoSpotlightUseCase = scope.get<UndoSpotlightUseCase>()
    val remoteConfig = scope.get<RemoteConfig>()

    // The constructor takes these arguments by position: show, hide, undo, then remote config, so
    // this order must stay in step with it.
    return SpotlightAgent(
      showSpotlightUseCase,
      hideSpotlightUseCase,
      undoSpotlightUseCase,
      remoteConfig
    )
  }
}
