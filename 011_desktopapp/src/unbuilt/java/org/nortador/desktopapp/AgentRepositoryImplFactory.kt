/*
 * Builds an AgentRepositoryImpl for Koin by handing it every DesktopAppAgent bound in the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl

internal object AgentRepositoryImplFactory : Function2<Scope, ParametersHolder, AgentRepositoryImpl> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): AgentRepositoryImpl {
        // Koin's getAll returns an empty list when no agent is bound, so the repository is still
        // created, just with no agents.
        val agents = scope.getAll<DesktopAppAgent>()
        return AgentRepositoryImpl(agents = agents)
    }
}
