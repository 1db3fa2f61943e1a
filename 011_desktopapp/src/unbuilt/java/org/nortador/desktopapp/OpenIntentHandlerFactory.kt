/*
 * Builds an OpenIntentHandler around the SearchService resolved from the Koin scope. A new handler
 * is constructed on every invoke, and a missing SearchService binding makes get throw.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object OpenIntentHandlerFactory : Function2<Scope, ParametersHolder, OpenIntentHandler> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): OpenIntentHandler {
        val searchService = scope.get<SearchService>()
        return OpenIntentHandler(
            searchService = searchService,
        )
    }
}
