/*
 * Builds an OAuth2Helper for Koin from the stage configuration and the ktor HttpClient available
 * in the scope.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.OAuth2Helper

internal object OAuth2HelperFactory : Function2<Scope, ParametersHolder, OAuth2Helper> {
    override fun invoke(scope: Scope, params: ParametersHolder): OAuth2Helper {
        // Both lookups are unqualified and take no parameters, so the helper receives the scope's
        // unqualified HttpClient definition; params are ignored.
        return OAuth2Helper(
            scope.get(
                clazz = StageConfig::class,
                qualifier = null,
                parameters = null
            ),
            scope.get(
                clazz = HttpClient::class,
                qualifier = null,
                parameters = null
            )
        )
    }
}
