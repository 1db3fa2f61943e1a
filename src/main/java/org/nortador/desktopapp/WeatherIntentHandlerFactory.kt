/*
 * Creates a WeatherIntentHandler for Koin and wires in the SearchService from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.service.SearchService

internal object WeatherIntentHandlerFactory : Function2<Scope, ParametersHolder, WeatherIntentHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): WeatherIntentHandler {
        // The lookup has no qualifier or parameters, and the factory's own params are ignored.
        return WeatherIntentHandler(
            scope.get(
                clazz = SearchService::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
