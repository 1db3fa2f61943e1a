/*
 * Creates a CloseTabsIntentHandler, passing in the SearchService from the scope through a named
 * argument.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.CloseTabsIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object CloseTabsIntentHandlerDefinition : (Scope, ParametersHolder) -> CloseTabsIntentHandler {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CloseTabsIntentHandler {
        // Koin throws here if no SearchService can be resolved.
        val searchService = scope.get<SearchService>()
        return CloseTabsIntentHandler(
            searchService = searchService
        )
    }
}
