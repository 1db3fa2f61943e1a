/*
 * Koin definition for the CreateTimer single: it wraps a fresh TimerFactoryImpl and takes nothing
 * from the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerFactoryImpl

internal object CreateTimerFactory : (Scope, ParametersHolder) -> CreateTimer {
    override fun invoke(scope: Scope, holder: ParametersHolder): CreateTimer {
        return CreateTimer(TimerFactoryImpl())
    }
}
