/*
 * Koin definition for OpenExploreUseCaseImpl, which combines the StageConfig with a wrapper
 * object, both taken from the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.OpenExploreUseCaseImpl

/**
 * StageConfig is fetched first with an explicit type, while the wrapper's type comes from the
 * constructor.
 */
internal val OpenExploreUseCaseFactory = { scope: Scope, _: ParametersHolder ->
    val stageConfig: StageConfig = scope.get()
    OpenExploreUseCaseImpl(stageConfig = stageConfig, wrapper = scope.get())
}
