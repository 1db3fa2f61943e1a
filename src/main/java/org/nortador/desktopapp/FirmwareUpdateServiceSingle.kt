/*
 * Builds FirmwareUpdateServiceImpl from a fresh IO-dispatcher coroutine scope plus the stage
 * config, HTTP client, firmware metadata DAO and update manager resolved from the Koin scope.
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

internal object FirmwareUpdateServiceSingle : (Scope, ParametersHolder) -> FirmwareUpdateServiceImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): FirmwareUpdateServiceImpl {
        // The CoroutineScope is created per invocation and has no link to the Koin scope, so its
        // jobs are not cancelled when that scope closes.
        return FirmwareUpdateServiceImpl(
            CoroutineScope(Dispatchers.IO),
            scope.get<StageConfig>(),
            scope.get<HttpClient>(),
            scope.get<FirmwareVersionMetaDataDao>(),
            scope.get<FirmwareUpdateManager>()
        )
    }
}
