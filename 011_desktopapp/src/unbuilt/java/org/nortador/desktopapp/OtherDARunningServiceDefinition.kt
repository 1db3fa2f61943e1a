/*
 * Creates an OtherDARunningServiceImpl from the stage configuration and the Ktor HttpClient, both
 * taken from the Koin scope on each call, so the service uses whichever client instance that scope
 * provides.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl

internal object OtherDARunningServiceDefinition :
    (Scope, ParametersHolder) -> OtherDARunningServiceImpl {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): OtherDARunningServiceImpl {
        return OtherDARunningServiceImpl(
            config = scope.get<StageConfig>(),
            httpClient = scope.get<HttpClient>()
        )
    }
}
