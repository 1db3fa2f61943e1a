/*
 * Creates a new RoutineClientAgent on every call, wiring it with the ShortcutService and
 * StageConfig resolved from the given scope; parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.service.ShortcutService

internal object RoutineClientAgentFactory : (Scope, ParametersHolder) -> RoutineClientAgent {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RoutineClientAgent {
        return RoutineClientAgent(scope.get<ShortcutService>(), scope.get<StageConfig>())
    }
}
