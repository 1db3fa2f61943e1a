/*
 * Fetches remote configuration only while it is enabled in the stage config and the user is logged
 * in. Initialization follows the login state and, one second after each logged-in emission, calls
 * interruptDelay on the Hook base. Execution checks both conditions again before fetching.
 */
package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class FetchRemoteConfigHook(
    private val remoteConfig: RemoteConfig,
    private val config: StageConfig,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
) : Hook(1.hours.inWholeMilliseconds) {

    override suspend fun internalInitialize() {
        // When remote config is disabled, login state is never collected, so interruptDelay is
        // never called.
        if (!config.applicationConfig.isRemoteConfigEnabled) return

        observeLoginStateUseCase.loginState
            .collect {
                if (it.isLoggedIn()) {
                    // Wait briefly after login before triggering an immediate fetch
                    delay(1.seconds)

                    interruptDelay()
                }
            }
    }

    override suspend fun internalExecute() {
        // Both conditions are read at each call, so a run while logged out skips the fetch.
        if (config.applicationConfig.isRemoteConfigEnabled && observeLoginStateUseCase.loginState.value.isLoggedIn())
            remoteConfig.fetch()
    }
}
