/*
 * Produces a suspending RequestBuilder block that adds a bearer authorization header and sets the
 * URL to the environment's cloudUrl.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

internal object RequestBuilderFactory : (Scope, ParametersHolder) -> suspend RequestBuilder.() -> Unit {
    override fun invoke(scope: Scope, parameters: ParametersHolder): suspend RequestBuilder.() -> Unit {
        // Resolved once at factory time and captured by the returned block.
        val loginState = scope.get<ObserveLoginStateUseCase>()
        val stageConfig = scope.get<StageConfig>()

        return {
            // The token is awaited each time the block runs, not at factory time.
            val accessToken = loginState.awaitAccessToken()
            addHeader("authorization", "Bearer $accessToken")
            url(stageConfig.environmentConfig.cloudUrl)
        }
    }
}
