/*
 * Creates an OpenBookmarkIntentHandler with its no-argument constructor, so each call yields a new
 * handler that needs no other registered bindings.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler

object OpenBookmarkIntentHandlerDefinition : (Scope, ParametersHolder) -> OpenBookmarkIntentHandler {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
        OpenBookmarkIntentHandler()
}
