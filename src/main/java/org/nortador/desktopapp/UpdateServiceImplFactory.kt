/*
 * Builds the update service from five dependencies resolved from the Koin scope: stage config,
 * HTTP client, restart function, version metadata DAO and update companion.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

internal object UpdateServiceImplFactory : (Scope, ParametersHolder) -> UpdateServiceImpl {
    /**
     * RestartFunction and UpdateServiceCompanion are requested by their interface types, so the
     * implementation used is whichever one the Koin module binds to them.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): UpdateServiceImpl =
        UpdateServiceImpl(
            scope.get<StageConfig>(),
            scope.get<HttpClient>(),
            scope.get<RestartFunction>(),
            scope.get<ApplicationVersionMetaDataDao>(),
            scope.get<UpdateServiceCompanion>(),
        )
}
