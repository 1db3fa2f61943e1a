/*
 * Creates a WeatherIntentHandler whose only dependency is the SearchService looked up in the Koin
 * scope, so the handler can only be built once a SearchService binding exists.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.messagehandler.WeatherIntentHandler
import org.nortador.desktopapp.service.SearchService

object WeatherIntentHandlerDefinition : (Scope, ParametersHolder) -> WeatherIntentHandler {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): WeatherIntentHandler =
        WeatherIntentHandler(scope.get<SearchService>())
}
