/*
 * Builds the REST client single from the scope's HttpClient, StageConfig and TokenDataDao; each
 * get throws if the Koin context has no definition for that type.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.storage.TokenDataDao

internal object NortadorRestServicesClientFactory : (Scope, ParametersHolder) -> NortadorRestServicesClient {
    override fun invoke(scope: Scope, holder: ParametersHolder): NortadorRestServicesClient {
        val httpClient = scope.get<HttpClient>()
        val stageConfig = scope.get<StageConfig>()
        // The client is built once, so it keeps these three instances for the life of the Koin
        // context.
        return NortadorRestServicesClient(
            httpClient = httpClient,
            stageConfig = stageConfig,
            tokenDataDao = scope.get<TokenDataDao>()
        )
    }
}
