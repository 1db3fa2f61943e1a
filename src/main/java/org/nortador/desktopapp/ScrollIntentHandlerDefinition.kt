/*
 * Produces a ScrollIntentHandler through its no-argument constructor; it takes no injected
 * dependencies, so registering it needs no other bindings.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.ScrollIntentHandler

object ScrollIntentHandlerDefinition : (Scope, ParametersHolder) -> ScrollIntentHandler {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ScrollIntentHandler =
        ScrollIntentHandler()
}
