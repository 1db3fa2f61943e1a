/*
 * Koin definition lambda that constructs a SetTimerVisibilityImpl with no dependencies. Each run
 * of the lambda yields a new instance.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.SetTimerVisibilityImpl

val SetTimerVisibilityImplDefinition: Scope.(ParametersHolder) -> SetTimerVisibilityImpl = {
    SetTimerVisibilityImpl()
}
