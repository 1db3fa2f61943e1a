/*
 * Opens the help URL held in the application config through the desktop wrapper's browse call.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase

class OpenHelpUseCaseImpl(
    private val stageConfig: StageConfig,
    private val desktopWrapper: DesktopWrapper
): OpenHelpUseCase {
    override fun invoke() {
        // A malformed helpUrl makes URI.create throw IllegalArgumentException, so browse is never
        // reached.
        desktopWrapper.browse(
            URI.create(stageConfig.applicationConfig.helpUrl)
        )
    }
}
