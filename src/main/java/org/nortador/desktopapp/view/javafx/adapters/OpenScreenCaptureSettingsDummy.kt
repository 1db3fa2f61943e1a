package org.nortador.desktopapp.view.javafx.adapters

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSettings

class OpenScreenCaptureSettingsDummy(
    private val hostOs: OS
) : OpenScreenCaptureSettings {
    private val logger: KLogger = KotlinLogging.logger {  }

    /**
     * Only logs a warning naming the host OS and opens no settings.
     */
    override fun invoke() {
        logger.warn {
            "OpenScreenCaptureSettingsDummy invoked because current OS is $hostOs "
        }
    }
}
