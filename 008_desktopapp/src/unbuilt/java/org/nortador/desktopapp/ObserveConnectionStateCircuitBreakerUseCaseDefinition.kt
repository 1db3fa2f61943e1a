/*
 * Creates an ObserveConnectionStateCircuitBreakerUseCaseImpl without constructor arguments, so it
 * needs nothing bound in the Koin scope before it can be built.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl

private object ObserveConnectionStateCircuitBreakerUseCaseDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        ObserveConnectionStateCircuitBreakerUseCaseImpl()
}
