/*
 * Koin definition that builds the HTTP server from the stage configuration.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.HttpServer

internal object HttpServerDefinition:(Scope, ParametersHolder) -> HttpServer  {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HttpServer {
        // Only StageConfig is resolved here; the caller's parameters are ignored.
        return HttpServer(
            scope.get<StageConfig>()
        )
    }

}
