/*
 * Koin definition that builds a UserInputEventStream from the key event propagator of the
 * KeyEventProcessor resolved from the scope; the parameters are unused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.timer.UserInputEventStream

object UserInputEventStreamDefinition : Function2<Scope, ParametersHolder, UserInputEventStream> {

    override fun invoke(scope: Scope, it: ParametersHolder): UserInputEventStream {
        return UserInputEventStream(
            scope.get<KeyEventProcessor>().keyEventPropagator
        )
    }

}
