/*
 * Koin definition lambda that builds a TimerAgent from three dependencies resolved from the scope.
 * Each type is inferred from the matching constructor parameter.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.impl.TimerAgent

val TimerAgentDefinition: Scope.(ParametersHolder) -> TimerAgent = {
    TimerAgent(
        timerManager = get(),
        setTimerVisibility = get(),
        observeUserInputErrorEvents = get()
    )
}
