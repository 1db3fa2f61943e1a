/*
 * Builds an ObserveLoginStateUseCaseImpl over a token data DAO resolved from the Koin scope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl

private object ObserveLoginStateUseCaseDefinition{
    /**
     * The coroutine scope is created fresh on each call and runs on Dispatchers.Default, the
     * shared background pool rather than a UI thread.
     */
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        ObserveLoginStateUseCaseImpl(
            tokenDataDao = scope.get(),
            coroutineScope = CoroutineScope(context = Dispatchers.Default),
        )
}
