/*
 * Returns a new TimerAlertSystem on each invocation, reading nothing from the scope or the
 * parameters, so how it is registered decides reuse.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimerAlertSystem

class TimerAlertSystemSingle :
  (Scope, ParametersHolder) -> TimerAlertSystem {
  override fun invoke(scope: Scope, parameters: ParametersHolder): TimerAlertSystem =
    TimerAlertSystem()
}
