package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.impl.HelpAgent

internal object HelpAgentFactory : (Scope, ParametersHolder) -> HelpAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HelpAgent {
        // All dependencies are resolved from the given scope on every call, and parameters are
        // ignored.
        return HelpAgent(scope.get<StageConfig>(), scope.get<InternalBrowserAgent>(), scope.get(), scope.get())
    }
}
