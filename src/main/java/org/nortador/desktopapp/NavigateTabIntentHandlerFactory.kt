/*
 * Supplies a NavigateTabIntentHandler to Koin and gives it the scope's SearchService; the
 * ParametersHolder is ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.NavigateTabIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object NavigateTabIntentHandlerFactory : Function2<Scope, ParametersHolder, NavigateTabIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): NavigateTabIntentHandler {
        // The lookup has no qualifier, so the handler receives the default SearchService
        // definition.
        return NavigateTabIntentHandler(
            scope.get(
                clazz = SearchService::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
