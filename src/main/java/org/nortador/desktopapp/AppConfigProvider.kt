/*
 * Loads AppConfig through the loader from getAppConfigLoaderBuilder each time Koin invokes it,
 * unwrapping the load result with getUnsafe.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder

object AppConfigProvider : (Scope, ParametersHolder) -> AppConfig {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AppConfig {
        return getAppConfigLoaderBuilder().loadConfig<AppConfig>()
            .getUnsafe()
    }
}
