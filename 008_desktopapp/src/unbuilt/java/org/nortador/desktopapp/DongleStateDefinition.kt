/*
 * Builds a DongleState with a peer id provider resolved from the Koin scope and a background
 * CoroutineScope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.DongleState

private object DongleStateDefinition {
    /**
     * Each call creates a new CoroutineScope on Dispatchers.Default, so two built instances do not
     * share one.
     */
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        DongleState(
            peerIdProvider = scope.get(),
            applicationScope = CoroutineScope(context = Dispatchers.Default)
        )
}
