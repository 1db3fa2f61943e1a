/*
 * Builds an OverlayAgent from the UserGesturesAgent and ObserveWidgetCommandsUseCase found in the
 * Koin scope, so a UserGesturesAgent binding must be available before an overlay can be created.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.OverlayAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetCommandsUseCase

object OverlayAgentDefinition : (Scope, ParametersHolder) -> OverlayAgent {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): OverlayAgent =
        OverlayAgent(scope.get<UserGesturesAgent>(), scope.get<ObserveWidgetCommandsUseCase>())
}
