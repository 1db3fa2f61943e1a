/*
 * Creates a NavigateTabIntentHandler for Koin by giving it the SearchService from the same scope.
 * Each invoke builds a new handler, while the service instance depends on how it is bound.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object NavigateTabIntentHandlerFactory : Function2<Scope, ParametersHolder, NavigateTabIntentHandler> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): NavigateTabIntentHandler {
        val searchService = scope.get<SearchService>()
        return NavigateTabIntentHandler(
            searchService = searchService,
        )
    }
}
