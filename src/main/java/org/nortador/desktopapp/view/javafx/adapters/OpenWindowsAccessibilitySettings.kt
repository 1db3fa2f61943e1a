package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

class OpenWindowsAccessibilitySettings(
    private val desktopWrapper: DesktopWrapper,
) : OpenAccessibilitySettings {
    override fun invoke() {
        desktopWrapper.browse(URI(OPEN_ACCESSIBILITY_SETTINGS_URI))
    }

    companion object {
        const val OPEN_ACCESSIBILITY_SETTINGS_URI = "ms-settings:easeofaccess"
    }
}
