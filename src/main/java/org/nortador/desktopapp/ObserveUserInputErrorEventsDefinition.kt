/*
 * Koin definition that returns a new ObserveUserInputErrorEventsImpl built with no dependencies;
 * neither the scope nor the parameters are used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserInputErrorEventsImpl

internal object ObserveUserInputErrorEventsDefinition : (Scope, ParametersHolder) -> ObserveUserInputErrorEventsImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ObserveUserInputErrorEventsImpl {
        return ObserveUserInputErrorEventsImpl()
    }
}
