package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenMacAccessibilitySettings(
    private val desktopWrapper: DesktopWrapper,
) : OpenAccessibilitySettings {
    override fun invoke() {
        desktopWrapper.browse(URI(OPEN_ACCESSIBILITY_SETTINGS_URI))
    }

    companion object {
        const val OPEN_ACCESSIBILITY_SETTINGS_URI = "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility"
    }
}
