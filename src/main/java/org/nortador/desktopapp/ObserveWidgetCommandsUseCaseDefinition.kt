/*
 * Koin definition whose invoke constructs a new ObserveWidgetCommandsUseCaseImpl each call, taking
 * nothing from the scope or the parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveWidgetCommandsUseCaseImpl

internal object ObserveWidgetCommandsUseCaseDefinition :
    (Scope, ParametersHolder) -> ObserveWidgetCommandsUseCaseImpl {

    override fun invoke(scope: Scope, params: ParametersHolder): ObserveWidgetCommandsUseCaseImpl {
        return ObserveWidgetCommandsUseCaseImpl()
    }
}
