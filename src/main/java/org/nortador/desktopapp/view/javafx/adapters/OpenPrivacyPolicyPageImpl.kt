/*
 * Opens a fixed privacy-policy address through the desktop wrapper.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage

class OpenPrivacyPolicyPageImpl(
    private val desktopWrapper: DesktopWrapper
) : OpenPrivacyPolicyPage {
    override fun invoke() {
        // The address is a literal here rather than a value read from StageConfig.
        desktopWrapper.browse(URI("https://www.vendor.example/privacy-policy"))
    }
}
