/*
 * Assembles a FirmwareUpdateServiceImpl from the stage config, HTTP client, firmware metadata DAO
 * and update manager, all resolved from Koin. It also adds a coroutine scope of its own and passes
 * the five values to the constructor by name.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.impl.FirmwareUpdateServiceImpl
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

internal object FirmwareUpdateServiceFactory : (Scope, ParametersHolder) -> FirmwareUpdateServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): FirmwareUpdateServiceImpl {
        // Each invoke creates a fresh scope that is not kept here and is only handed over as
        // mainScope, so work launched in it runs on IO threads despite the parameter name.
        val scopeIO = CoroutineScope(Dispatchers.IO)
        val stageConfig = scope.get<StageConfig>()
        val httpClient = scope.get<HttpClient>()
        val metadataRepository = scope.get<FirmwareVersionMetaDataDao>()
        return FirmwareUpdateServiceImpl(
            mainScope = scopeIO,
            stageConfig = stageConfig,
            httpClient = httpClient,
            metadataRepository = metadataRepository,
            rcuUpdater = scope.get<FirmwareUpdateManager>()
        )
    }
}
