/*
 * Builds an ObserveConnectionStateUseCaseImpl from a client core and a circuit breaker use case,
 * both resolved from the Koin scope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl

private object ObserveConnectionStateUseCaseDefinition{
    /**
     * Each scope.get() needs a definition for its parameter type in the scope, or Koin fails the
     * resolution. A new CoroutineScope on Dispatchers.Default is made per call.
     */
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        ObserveConnectionStateUseCaseImpl(
            clientCore = scope.get(),
            coroutineScope = CoroutineScope(context = Dispatchers.Default),
            observeConnectionStateCircuitBreakerUseCase = scope.get()
        )
}
