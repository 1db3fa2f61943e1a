/*
 * Builds a UserGesturesAgent for Koin from the keyboard service and stage configuration in the
 * scope, the host OS value, and one lazily injected dependency.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.KeyboardService

internal object UserGesturesAgentFactory : Function2<Scope, ParametersHolder, UserGesturesAgent> {
    override fun invoke(scope: Scope, params: ParametersHolder): UserGesturesAgent {
        // scope.inject() returns a Lazy whose type is inferred from the constructor's fourth
        // parameter, so that dependency is resolved on first access rather than when the agent is
        // built.
        return UserGesturesAgent(
            scope.get(
                clazz = KeyboardService::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = StageConfig::class,
                qualifier = null,
                parameters = null
            ),
            HostOS.hostOs,
            scope.inject()
        )
    }
}
