/*
 * Koin definition lambda that builds a UserInputEventStream from the events property of the
 * scope's RcuButtonProvider. That property is read once, when the lambda runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.timer.UserInputEventStream

val UserInputEventStreamDefinition: Scope.(ParametersHolder) -> UserInputEventStream = {
    UserInputEventStream(
        buttonPresses = get<RcuButtonProvider>().events
    )
}
