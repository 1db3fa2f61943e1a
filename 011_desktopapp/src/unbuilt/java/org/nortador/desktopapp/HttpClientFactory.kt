/*
 * Creates the Ktor HttpClient from httpClientConfig, taking its timeout from the stage's
 * application config.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.seconds
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.httpClientConfig

internal object HttpClientFactory : Function2<Scope, ParametersHolder, HttpClient> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): HttpClient {
        // clientTimeout is read as seconds and passed in milliseconds, so a configured value of 30
        // becomes 30000.
        return HttpClient(
            httpClientConfig(
                clientTimeout =
                    scope.get<StageConfig>().applicationConfig.clientTimeout.seconds.inWholeMilliseconds,
            ),
        )
    }
}
