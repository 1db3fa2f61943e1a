/*
 * Returns a new TimersResourceProvider on each call, reading nothing from the scope or the
 * parameters, so how it is registered decides whether the instance is shared.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimersResourceProvider

class TimersResourceProviderSingle :
  (Scope, ParametersHolder) -> TimersResourceProvider {
  override fun invoke(scope: Scope, parameters: ParametersHolder): TimersResourceProvider =
    TimersResourceProvider()
}
