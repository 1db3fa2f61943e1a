package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.HttpServer

internal object HttpServerFactory : (Scope, ParametersHolder) -> HttpServer {

    /**
     * Server settings come from the StageConfig resolved in the scope, and parameters are unused.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): HttpServer {
        return HttpServer(scope.get<StageConfig>())
    }
}
