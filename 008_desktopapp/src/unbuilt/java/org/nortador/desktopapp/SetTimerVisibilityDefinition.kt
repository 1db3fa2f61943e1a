/*
 * Koin definition function that creates a new SetTimerVisibilityImpl on each call, using neither
 * the scope nor the parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl

internal object SetTimerVisibilityDefinition : Function2<Scope, ParametersHolder, SetTimerVisibilityImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SetTimerVisibilityImpl = SetTimerVisibilityImpl()
}
