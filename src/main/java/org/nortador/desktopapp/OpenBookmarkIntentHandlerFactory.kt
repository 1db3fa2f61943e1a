/*
 * Hands Koin a new OpenBookmarkIntentHandler, which takes no dependencies, each time the factory
 * is invoked; scope and params are unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenBookmarkIntentHandler

internal object OpenBookmarkIntentHandlerFactory : Function2<Scope, ParametersHolder, OpenBookmarkIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): OpenBookmarkIntentHandler {
        return OpenBookmarkIntentHandler()
    }
}
