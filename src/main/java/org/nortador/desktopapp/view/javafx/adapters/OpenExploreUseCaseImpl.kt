/*
 * Opens the explore URL held in the application config through the desktop wrapper's browse call.
 */
package org.nortador.desktopapp.view.javafx.adapters

import java.net.URI
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.OpenExploreUseCase

class OpenExploreUseCaseImpl(
    private val stageConfig: StageConfig,
    private val desktopWrapper: DesktopWrapper
): OpenExploreUseCase {
    override fun invoke() {
        // URI.create throws IllegalArgumentException for a malformed configured URL, so a bad
        // config value fails invoke before browse runs.
        desktopWrapper.browse(
            URI.create(stageConfig.applicationConfig.exploreUrl)
        )
    }
}
