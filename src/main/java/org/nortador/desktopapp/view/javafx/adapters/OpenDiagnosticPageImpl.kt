package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenDiagnosticPage

/**
 * Opens the diagnostics page that the app's own server serves.
 */
class OpenDiagnosticPageImpl(
    private val stageConfig: StageConfig,
    private val desktopWrapper: DesktopWrapper,
) : OpenDiagnosticPage {
    override fun invoke() {
        val config = stageConfig.applicationConfig
        desktopWrapper.browse(URI("http://${config.serverHost}:${config.serverPort}/diagnostics"))
    }
}
