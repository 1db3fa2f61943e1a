/*
 * Changes the app's region only once no user is logged in. A logged-in user is first sent to the
 * logout page, and the change then waits until the login state reports logged out.
 */
package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.first
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.service.localization.region
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

class ChangeRegionUseCaseImpl(
    private val openLogoutPage: OpenLogoutPage,
    private val observeLoginStateUseCase: ObserveLoginStateUseCase,
    private val localizationService: LocalizationService,
) : ChangeRegionUseCase {

    /**
     * Must be set through setDelegate before showChangeRegionFlow is called, or the lateinit
     * access throws.
     */
    private lateinit var delegate: ChangeRegionUseCase.Delegate

    override fun setDelegate(delegate: ChangeRegionUseCase.Delegate) {
        this.delegate = delegate
    }

    override suspend fun setRegion(region: Region) {
        if (observeLoginStateUseCase.loginState.value.isLoggedIn()) {
            openLogoutPage(true)
        }
        // Suspends until the login state yields a logged-out value; if the user stays logged in,
        // the region is never changed.
        observeLoginStateUseCase.loginState.first { !it.isLoggedIn() }
        localizationService.setRegion(region)
    }

    override fun showChangeRegionFlow() {
        // checkNotNull throws IllegalStateException when the region is null.
        delegate.showChangeRegionFlow(checkNotNull(localizationService.region))
    }
}
