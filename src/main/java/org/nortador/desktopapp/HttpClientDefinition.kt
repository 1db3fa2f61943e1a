/*
 * Builds the Ktor HttpClient for Koin from the AppConfig under the "static" qualifier, plus two
 * more instances resolved by type from the same scope.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.httpClientConfig
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object HttpClientDefinition : (Scope, ParametersHolder) -> HttpClient {
    override fun invoke(scope: Scope, holder: ParametersHolder): HttpClient {
        val config: AppConfig = scope.get(named("static"))
        // The configured client timeout is given in seconds
        return HttpClient(httpClientConfig(config.clientTimeout.toDuration(DurationUnit.SECONDS).inWholeMilliseconds, scope.get(), scope.get()))
    }
}
