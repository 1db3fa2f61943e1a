/*
 * Koin definition that resolves a TimerManager, a SetTimerVisibility and an
 * ObserveUserInputErrorEvents from the scope and passes them by name into a new TimerAgent. The
 * parameters holder is not read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.TimerAgent
import org.nortador.desktopapp.timer.SetTimerVisibility
import org.nortador.desktopapp.timer.TimerManager
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents

internal object TimerAgentDefinition : Function2<Scope, ParametersHolder, TimerAgent> {
    override fun invoke(
            scope: Scope,
            parameters: ParametersHolder,
    ): TimerAgent {
        // All three dependencies are resolved before the agent is constructed, so a missing
        // binding for any of them makes this call fail rather than later agent use.
        val timerManager = scope.get<TimerManager>()
        val setTimerVisibility = scope.get<SetTimerVisibility>()
        val observeUserInputErrorEvents = scope.get<ObserveUserInputErrorEvents>()
        return TimerAgent(
                setTimerVisibility = setTimerVisibility,
                timerManager = timerManager,
                observeUserInputErrorEventsUseCase = observeUserInputErrorEvents,
        )
    }
}
