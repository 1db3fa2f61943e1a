package org.nortador.sharedui.viewmodels.usecases

/**
 * invoke lacks the operator modifier, so callers must write invoke() explicitly.
 */
interface OpenLogoutPage {

    /**
     * Opens the logout page
     */
    fun invoke(shouldShowDeviceDetectionPage: Boolean)
}
