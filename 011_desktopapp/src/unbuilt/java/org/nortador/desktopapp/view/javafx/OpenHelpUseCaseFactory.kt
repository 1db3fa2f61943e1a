/*
 * Koin definition for OpenHelpUseCaseImpl, built the same way as the explore use case from
 * StageConfig and the wrapper.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.OpenHelpUseCaseImpl

/**
 * Both dependencies are resolved each time this lambda runs.
 */
internal val OpenHelpUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    val stageConfig: StageConfig = scope.get()
    OpenHelpUseCaseImpl(stageConfig = stageConfig, wrapper = scope.get())
}
