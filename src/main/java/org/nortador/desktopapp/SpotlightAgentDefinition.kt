/*
 * Acts as a plain function object that Koin can call to build a SpotlightAgent, so each invocation
 * constructs a new agent from whatever instances the scope currently supplies.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.impl.SpotlightAgent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

/**
 * Koin definition that resolves the spotlight use cases and remote config from the scope.
 */
class SpotlightAgentDefinition : Function2<Scope, ParametersHolder, Any> {

    /**
     * The parameters holder is ignored, and arguments are passed in constructor order; a scope
     * lacking any of the four types makes get fail, so no agent is built.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): Any = SpotlightAgent(
        scope.get<ShowSpotlightUseCase>(),
        scope.get<HideSpotlightUseCase>(),
        scope.get<UndoSpotlightUseCase>(),
        scope.get<RemoteConfig>()
    )
}
