/*
 * Builds OtherDARunningServiceImpl from two Koin lookups: the AppConfig bound under the "static"
 * qualifier and the HttpClient resolved by type. Both must be registered before this definition
 * resolves.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl

internal object OtherDARunningServiceDefinition : (Scope, ParametersHolder) -> OtherDARunningServiceImpl {
    override fun invoke(scope: Scope, holder: ParametersHolder): OtherDARunningServiceImpl {
        val config: AppConfig = scope.get(named("static"))
        val httpClient: HttpClient = scope.get()
        return OtherDARunningServiceImpl(config, httpClient)
    }
}
