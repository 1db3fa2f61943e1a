/*
 * Koin definition lambda that constructs a TimerRingerImpl with no dependencies.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.TimerRingerImpl

val TimerRingerImplDefinition: Scope.(ParametersHolder) -> TimerRingerImpl = {
    TimerRingerImpl()
}
