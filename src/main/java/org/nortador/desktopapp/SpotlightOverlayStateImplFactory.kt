/*
 * Returns a new SpotlightOverlayStateImpl on each call; its constructor takes no arguments, so
 * neither the scope nor the parameters are consulted.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.SpotlightOverlayStateImpl

class SpotlightOverlayStateImplFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return SpotlightOverlayStateImpl()
    }
}
