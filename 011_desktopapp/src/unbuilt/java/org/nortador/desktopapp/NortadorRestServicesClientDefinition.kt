/*
 * Koin definition lambda that builds a NortadorRestServicesClient from three dependencies resolved
 * in the calling scope: the HttpClient, the StageConfig and the TokenDataDao.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.storage.TokenDataDao

/**
 * Resolution throws if any of the three types has no definition reachable from this scope.
 */
val NortadorRestServicesClientDefinition : Scope.(ParametersHolder) -> NortadorRestServicesClient = {
    val client = get<HttpClient>()
    val config = get<StageConfig>()
    val dao = get<TokenDataDao>()
    NortadorRestServicesClient(
        httpClient = client,
        stageConfig = config,
        tokenDataDao = dao
    )
}
