package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.desktopapp.config.StageConfig
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

class SoloGetApplicationName(
    private val stageConfig: StageConfig,
) : GetApplicationName {
    override fun invoke(): String = stageConfig.applicationConfig.appDisplayName
}
