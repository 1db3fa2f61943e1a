package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenGetBrowserExtensionPage

class OpenGetBrowserExtensionPageImpl(
    private val stageConfig: StageConfig,
    private val desktopWrapper: DesktopWrapper,
) : OpenGetBrowserExtensionPage {
    override fun invoke() {
        desktopWrapper.browse(URI.create(stageConfig.applicationConfig.chromeExtensionDownloadPage))
    }
}
