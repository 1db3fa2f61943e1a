/*
 * Koin definition that builds OtherDARunningServiceImpl from the StageConfig and Ktor HttpClient
 * resolved in the Koin scope.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl

private val OtherDARunningServiceDefinition: Definition<OtherDARunningServiceImpl> = {
    OtherDARunningServiceImpl(get<StageConfig>(), get<HttpClient>())
}
