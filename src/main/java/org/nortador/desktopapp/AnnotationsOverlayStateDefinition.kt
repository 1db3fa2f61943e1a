/*
 * Koin definition that creates a new AnnotationsOverlayStateImpl on each call; whether one
 * instance is shared depends on how it is registered.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl

class AnnotationsOverlayStateDefinition : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, it: ParametersHolder): Any = AnnotationsOverlayStateImpl()
}
