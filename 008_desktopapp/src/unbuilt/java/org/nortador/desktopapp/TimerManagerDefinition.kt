/*
 * Koin definition that builds a TimerManagerImpl from three dependencies resolved from the scope:
 * the user input event stream, the timer ringer and CreateTimer; parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerManagerImpl
import org.nortador.desktopapp.timer.TimerRinger
import org.nortador.desktopapp.timer.UserInputEventStream

internal object TimerManagerDefinition : Function2<Scope, ParametersHolder, TimerManagerImpl> {
    /**
     * Each dependency is fetched when this definition runs.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TimerManagerImpl = TimerManagerImpl(
        userInputEvents = scope.get<UserInputEventStream>(),
        timerRinger = scope.get<TimerRinger>(),
        createTimer = scope.get<CreateTimer>(),
    )
}
