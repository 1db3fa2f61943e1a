/*
 * Builds an OverlayAgent for Koin from a UserGesturesAgent and an ObserveWidgetCommandsUseCase,
 * both taken from the scope; params are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase

internal object OverlayAgentFactory : Function2<Scope, ParametersHolder, OverlayAgent> {
    override fun invoke(scope: Scope, params: ParametersHolder): OverlayAgent {
        // The UserGesturesAgent is itself resolved through the scope, so its definition must be
        // resolvable in the same scope before this agent can be created.
        return OverlayAgent(
            scope.get(
                clazz = UserGesturesAgent::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = ObserveWidgetCommandsUseCase::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
