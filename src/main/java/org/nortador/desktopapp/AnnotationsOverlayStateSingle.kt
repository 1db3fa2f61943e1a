/*
 * Returns a new AnnotationsOverlayStateImpl on every call and ignores both the scope and the
 * parameters, so how it is registered decides whether the instance is reused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.AnnotationsOverlayStateImpl

class AnnotationsOverlayStateSingle :
  (Scope, ParametersHolder) -> AnnotationsOverlayStateImpl {
  override fun invoke(scope: Scope, parameters: ParametersHolder): AnnotationsOverlayStateImpl =
    AnnotationsOverlayStateImpl()
}
