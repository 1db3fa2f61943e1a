/*
 * Builds a FetchRemoteConfigHook from dependencies resolved out of a Koin scope; as a function of
 * (Scope, ParametersHolder), the object has the same shape as a Koin definition.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.startup.impl.FetchRemoteConfigHook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase

internal object FetchRemoteConfigHookFactory : (Scope, ParametersHolder) -> FetchRemoteConfigHook {
    /**
     * The passed parameters are ignored, and each dependency must already be registered in the
     * scope, or scope.get throws.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FetchRemoteConfigHook {
        // Takes the login state use case alongside RemoteConfig and StageConfig.
        // FirmwareUpdatesSyncHook also resolves RemoteConfig from the scope.
        return FetchRemoteConfigHook(
            remoteConfig = scope.get<RemoteConfig>(),
            config = scope.get<StageConfig>(),
            observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        )
    }
}
