package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.impl.UpdateServiceImpl
import org.nortador.desktopapp.storage.ApplicationVersionMetaDataDao

private object UpdateServiceFactory : Function2<Scope, ParametersHolder, UpdateServiceImpl> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): UpdateServiceImpl {
        // Koin throws if any of these five types has no definition. The restart function is
        // requested as RestartFunction, not as BaseRestartFunction.
        return UpdateServiceImpl(
            scope.get<StageConfig>(),
            scope.get<HttpClient>(),
            scope.get<RestartFunction>(),
            scope.get<ApplicationVersionMetaDataDao>(),
            scope.get<UpdateServiceCompanion>()
        )
    }
}
