/*
 * Koin definition supplying a suspending RequestBuilder setup that adds a bearer authorization
 * header and the configured cloud URL.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.awaitAccessToken

/**
 * Both dependencies are resolved once and captured, but awaitAccessToken runs on each invocation,
 * so every request suspends until it returns a token.
 */
internal val RequestBuilderDefinition: Definition<suspend RequestBuilder.() -> Unit> = {
    val observeLoginState = get<ObserveLoginStateUseCase>()
    val stageConfig = get<StageConfig>()
    val requestBuilder: suspend RequestBuilder.() -> Unit = {
        val accessToken = observeLoginState.awaitAccessToken()
        addHeader("authorization", "Bearer $accessToken")
        url(stageConfig.environmentConfig.cloudUrl)
    }
    requestBuilder
}
