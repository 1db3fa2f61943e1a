/*
 * Builds a CloseTabsIntentHandler for Koin, passing it the SearchService taken from the scope. A
 * new handler is made on every invoke, and get throws when no SearchService is bound.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object CloseTabsIntentHandlerFactory : Function2<Scope, ParametersHolder, CloseTabsIntentHandler> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): CloseTabsIntentHandler {
        val searchService = scope.get<SearchService>()
        return CloseTabsIntentHandler(
            searchService = searchService,
        )
    }
}
