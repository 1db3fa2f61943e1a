/*
 * Koin definition that creates ObserveConnectionStateCircuitBreakerUseCaseImpl with no
 * dependencies, ignoring both the scope and the parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateCircuitBreakerUseCaseImpl

internal object ObserveConnectionStateCircuitBreakerUseCaseDefinition :
    (Scope, ParametersHolder) -> ObserveConnectionStateCircuitBreakerUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ObserveConnectionStateCircuitBreakerUseCaseImpl {
        // Returns a new instance per call; whether one is shared depends on how the module
        // registers this definition.
        return ObserveConnectionStateCircuitBreakerUseCaseImpl()
    }
}
