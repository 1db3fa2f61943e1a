/*
 * Builds a RemoteConfig from two bindings that a Koin scope must already hold.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.FeatureFlagsService

/**
 * RemoteConfig wraps FeatureFlagsService. HookCompositeFactory and FetchRemoteConfigHookFactory
 * both resolve it from the scope.
 */
internal object RemoteConfigFactory : (Scope, ParametersHolder) -> RemoteConfig {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RemoteConfig {
        // The DAO's type is inferred from the constructor parameter, so changing that parameter's
        // type changes which binding gets looked up.
        return RemoteConfig(
            featureFlagsService = scope.get<FeatureFlagsService>(),
            encryptedFeatureFlagsDao = scope.get(),
        )
    }
}
