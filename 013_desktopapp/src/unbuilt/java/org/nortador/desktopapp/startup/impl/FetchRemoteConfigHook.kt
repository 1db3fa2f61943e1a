/*
 * Fetches remote config on a one-minute period, but only when remote config is enabled in the
 * stage config and the user is logged in. Initialization watches the login state, while each
 * execution checks both conditions again before calling fetch.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class FetchRemoteConfigHook(
    private val remoteConfig: RemoteConfig,
    private val config: StageConfig,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
) : Hook(period = 1.minutes.inWholeMilliseconds) {

    override suspend fun internalInitialize() {
        // When remote config is disabled, initialization returns at once and never collects the
        // login flow.
        if (!config.applicationConfig.isRemoteConfigEnabled) return
        observeLoginStateUseCase.loginState.collect {
            // Each logged-in emission waits one second and then calls interruptDelay, so every
            // login triggers this path again.
            if (it.isLoggedIn) {
                logger.info { "Internal initialize for remote config" }
                delay(1.seconds)
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        // Both checks are repeated here because execution runs on the period, separately from the
        // collector, and the login state is read as the flow's current value.
        if (config.applicationConfig.isRemoteConfigEnabled && observeLoginStateUseCase.loginState.value.isLoggedIn) {
            logger.info { "Internal execute for remote config" }
            remoteConfig.fetch()
        }
    }
}
