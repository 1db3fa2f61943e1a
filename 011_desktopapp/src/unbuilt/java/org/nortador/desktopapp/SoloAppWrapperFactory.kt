/*
 * Wraps the DesktopWrapper resolved from the Koin scope in a new SoloAppWrapper; the parameters
 * are not used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object SoloAppWrapperFactory : (Scope, ParametersHolder) -> SoloAppWrapper {
    override fun invoke(scope: Scope, params: ParametersHolder): SoloAppWrapper {
        return SoloAppWrapper(scope.get<DesktopWrapper>())
    }
}
