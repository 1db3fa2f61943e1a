/*
 * Koin definition building ObserveConnectionStateUseCaseImpl from the scope's ClientCore, a
 * coroutine scope on the default dispatcher and the circuit breaker use case.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.desktopapp.view.javafx.adapters.ObserveConnectionStateUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveConnectionStateCircuitBreakerUseCase

internal object ObserveConnectionStateUseCaseDefinition : (Scope, ParametersHolder) -> ObserveConnectionStateUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ObserveConnectionStateUseCaseImpl {
        val clientCore = scope.get<ClientCore>()
        // Each invocation creates its own CoroutineScope on Dispatchers.Default rather than
        // sharing one.
        val coroutineScopeDefault = CoroutineScope(Dispatchers.Default)
        // Requested by the sharedui interface type, so the circuit breaker must be resolvable
        // under that interface rather than only its Impl class.
        val observeConnectionStateCircuitBreakerUseCase = scope.get<ObserveConnectionStateCircuitBreakerUseCase>()
        return ObserveConnectionStateUseCaseImpl(clientCore, coroutineScopeDefault, observeConnectionStateCircuitBreakerUseCase)
    }
}
