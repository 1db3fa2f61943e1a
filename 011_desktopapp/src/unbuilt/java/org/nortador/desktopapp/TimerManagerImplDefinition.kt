/*
 * Koin definition lambda that wires a TimerManagerImpl to the user-input event stream, the timer
 * ringer and the CreateTimer use case. Each is resolved from the scope by an explicit type
 * argument.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerManagerImpl
import org.nortador.desktopapp.timer.TimerRinger
import org.nortador.desktopapp.timer.UserInputEventStream

val TimerManagerImplDefinition: Scope.(ParametersHolder) -> TimerManagerImpl = {
    TimerManagerImpl(
        userInputEventStream = get<UserInputEventStream>(),
        timerRinger = get<TimerRinger>(),
        createTimer = get<CreateTimer>()
    )
}
