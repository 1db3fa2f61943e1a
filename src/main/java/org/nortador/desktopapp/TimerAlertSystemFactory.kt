/*
 * Creates a new TimerAlertSystem on every call, reading neither the scope nor the lookup
 * parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.extendedtimers.TimerAlertSystem

class TimerAlertSystemFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return TimerAlertSystem()
    }
}
