/*
 * Koin definition that builds OAuth2Helper from the registered StageConfig and HttpClient;
 * creation fails if either cannot be resolved.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient

import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.OAuth2Helper

internal val OAuth2HelperDefinition: Definition<OAuth2Helper> = {
    val stageConfig = get<StageConfig>()
    OAuth2Helper(
        stageConfig,
        get<HttpClient>()
    )
}
