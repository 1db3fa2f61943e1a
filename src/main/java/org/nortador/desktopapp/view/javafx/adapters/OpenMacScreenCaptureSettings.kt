package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings

class OpenMacScreenCaptureSettings(
    private val desktopWrapper: DesktopWrapper,
) : OpenScreenCaptureSettings {
    override fun invoke() {
        desktopWrapper.browse(URI(OPEN_SCREEN_CAPTURE_SETTINGS_URI))
    }

    companion object {
        const val OPEN_SCREEN_CAPTURE_SETTINGS_URI = "x-apple.systempreferences:com.apple.preference.security?Privacy_ScreenCapture"
    }
}
