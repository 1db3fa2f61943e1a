/*
 * Changes the region by forcing a logout when the user is logged in, waiting until the login state
 * reports logged out, saving the new region and then restarting. A restart failure is not thrown
 * to the caller; it triggers a restart-error notification instead.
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
    private val observeRestartErrorUseCase: ObserveRestartErrorUseCase
) : ChangeRegionUseCase {

    /**
     * Must be assigned before showChangeRegionFlow is called; otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delegate: ChangeRegionUseCase.Delegate

    override suspend fun setRegion(region: Region) {
        // When the user is already logged out, no logout page opens and the wait below ends on the
        // current state.
        if (loginStateUseCase.loginState.value.isLoggedIn()) {
            openLogoutPage(true)
        }

        // wait until the login state reports logged out
        loginStateUseCase.loginState.first(
            { !it.isLoggedIn() }
        )

        // Saved only after logout and before the restart.
        preferences.region = region

        // Any exception from the restart is caught here, so setRegion still returns normally.
        runCatching {
            restartFunction.execute()
        }.onFailure {
            observeRestartErrorUseCase.triggerNotifyRestartError()
        }
    }

    override fun showChangeRegionFlow() {
        // Throws IllegalStateException if no region has been saved yet.
        delegate.showChangeRegionFlow(checkNotNull(preferences.region))
    }
}
