/*
 * Builds a HelpAgent for Koin from the StageConfig and InternalBrowserAgent resolved in the
 * calling scope, so both must be registered before this runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent

/**
 * Implementing this function type matches the shape of a Koin definition lambda, so the object
 * itself can serve as the factory.
 */
object HelpAgentDefinition : (Scope, ParametersHolder) -> HelpAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): HelpAgent =
        HelpAgent(
            config = scope.get<StageConfig>(),
            openInternalBrowserAgent = scope.get<InternalBrowserAgent>()
        )
}
