/*
 * Creates an ObserveUserInputErrorEventsImpl on each invocation, taking nothing from the Koin
 * scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl

private object ObserveUserInputErrorEventsDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) = ObserveUserInputErrorEventsImpl()
}
