/*
 * Builds a SoloAppWrapper around the DesktopWrapper resolved from the Koin scope, and call
 * parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

val SoloAppWrapperFactory: (Scope, ParametersHolder) -> SoloAppWrapper = { scope, _ ->
    SoloAppWrapper(
        scope.get<DesktopWrapper>()
    )
}
