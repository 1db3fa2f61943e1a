/*
 * Koin definition lambda that builds a CreateTimer around a new TimerFactoryImpl, constructed
 * directly rather than resolved from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerFactoryImpl

val CreateTimerDefinition: Scope.(ParametersHolder) -> CreateTimer = {
    CreateTimer(
        timerFactory = TimerFactoryImpl()
    )
}
