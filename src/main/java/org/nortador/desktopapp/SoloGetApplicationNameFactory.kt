/*
 * Builds SoloGetApplicationName from the StageConfig bound in the Koin scope, and parameters are
 * ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.view.javafx.adapters.SoloGetApplicationName

/**
 * Throws at resolution if no StageConfig is bound.
 */
val SoloGetApplicationNameFactory: (Scope, ParametersHolder) -> SoloGetApplicationName = { scope, _ ->
    SoloGetApplicationName(
        scope.get<StageConfig>()
    )
}
