/*
 * Opens the logout URL supplied by OAuth2Helper through the desktop wrapper's browse call.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.http.OAuth2Helper
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage

class OpenLogoutPageImpl(
    private val desktopWrapper: DesktopWrapper,
    private val oAuth2Helper: OAuth2Helper
) : OpenLogoutPage {
    override fun invoke(shouldShowDeviceDetectionPage: Boolean) {
        // The URI constructor throws URISyntaxException if logoutUrl is malformed, and invoke then
        // ends without browsing.
        desktopWrapper.browse(URI(oAuth2Helper.logoutUrl))
    }
}
