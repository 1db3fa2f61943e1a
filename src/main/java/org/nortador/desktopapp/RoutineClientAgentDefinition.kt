/*
 * Creates a RoutineClientAgent from the ShortcutService and StageConfig resolved in the Koin
 * scope, passing them by name; both lookups run each time invoke is called.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.RoutineClientAgent
import org.nortador.desktopapp.service.ShortcutService

object RoutineClientAgentDefinition : (Scope, ParametersHolder) -> RoutineClientAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): RoutineClientAgent =
        RoutineClientAgent(
            shortcutService = scope.get<ShortcutService>(),
            config = scope.get<StageConfig>(),
        )
}
