package org.nortador.sharedui.viewmodels.usecases

interface OpenLogoutPage {

    /**
     * Opens the logout page
     */
    operator fun invoke(shouldShowDeviceDetectionPage: Boolean = false)
}
