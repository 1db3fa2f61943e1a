/*
 * Koin definition for StateHandler that resolves all five constructor arguments from the scope, so
 * each inferred type must be registered or resolution fails.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.StateHandler

internal class StateHandlerDefinition : (Scope, ParametersHolder) -> StateHandler {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StateHandler {
        return StateHandler(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
