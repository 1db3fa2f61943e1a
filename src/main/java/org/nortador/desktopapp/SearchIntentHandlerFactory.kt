/*
 * Returns a new SearchIntentHandler on every call; the handler needs no dependencies, so neither
 * the scope nor the params are consulted.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.SearchIntentHandler

internal object SearchIntentHandlerFactory : Function2<Scope, ParametersHolder, SearchIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): SearchIntentHandler {
        return SearchIntentHandler()
    }
}
