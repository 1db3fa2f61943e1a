/*
 * Assembles a UserGesturesAgent from a KeyboardService and a StageConfig resolved in the Koin
 * scope, plus the host operating system read straight from HostOS.hostOs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.KeyboardService

object UserGesturesAgentDefinition : (Scope, ParametersHolder) -> UserGesturesAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): UserGesturesAgent =
        UserGesturesAgent(
            keyboardService = scope.get<KeyboardService>(),
            stageConfig = scope.get<StageConfig>(),
            hostOS = HostOS.hostOs
        )
}
