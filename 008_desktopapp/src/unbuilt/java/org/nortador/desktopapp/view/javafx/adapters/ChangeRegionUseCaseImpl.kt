/*
 * Changes the app's stored region. setRegion opens the logout page if the user is logged in, then
 * suspends until the login state reports logged out, saves the region and restarts. A failed
 * restart is reported through the restart-error use case. showChangeRegionFlow passes the stored
 * region to the delegate.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.first
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class ChangeRegionUseCaseImpl(
    private val openLogoutPage: OpenLogoutPage,
    private val loginStateUseCase: ObserveLoginStateUseCase,
    private val preferences: PreferencesFileStorage,
    private val restartFunction: RestartFunction,
    private val observeRestartErrorUseCase: ObserveRestartErrorUseCase,
) : ChangeRegionUseCase {

    /**
     * Must be assigned from outside before showChangeRegionFlow runs, or reading it throws.
     */
    lateinit var delegate: Delegate

    override suspend fun setRegion(region: Region) {
        if (loginStateUseCase.loginState.value.isLoggedIn()) {
            openLogoutPage(true)
        }
        // Wait until the user is logged out before switching the region
        loginStateUseCase.loginState.first { !it.isLoggedIn() }

        // Reached only after the logout wait above returns.
        preferences.region = region
        try {
            restartFunction.execute()
        } catch (e: Throwable) {
            observeRestartErrorUseCase.triggerNotifyRestartError()
        }
    }

    override fun showChangeRegionFlow() {
        // Throws IllegalStateException if no region has been stored yet.
        delegate.showChangeRegionFlow(checkNotNull(preferences.region))
    }
}
