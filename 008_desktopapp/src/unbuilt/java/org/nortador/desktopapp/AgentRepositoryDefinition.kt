/*
 * Builds an AgentRepositoryImpl for Koin by collecting every DesktopAppAgent registered in the
 * resolving scope and handing that list to the constructor.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.AgentRepositoryImpl

internal object AgentRepositoryDefinition : (Scope, ParametersHolder) -> AgentRepositoryImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AgentRepositoryImpl {
        // getAll yields an empty list rather than failing when no agent is bound.
        val agents: List<DesktopAppAgent> = scope.getAll()
        return AgentRepositoryImpl(agents)
    }
}
