/*
 * Creates an OpenIntentHandler for Koin, backed by the SearchService resolved from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.OpenIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object OpenIntentHandlerFactory : Function2<Scope, ParametersHolder, OpenIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): OpenIntentHandler {
        // Only the scope is used: the params argument is ignored, and the lookup has no qualifier.
        return OpenIntentHandler(
            scope.get(
                clazz = SearchService::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
