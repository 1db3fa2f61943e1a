/*
 * Koin definition that creates DongleState with the scope's PeerIdProvider and a coroutine scope
 * on the default dispatcher.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.state.DongleState

internal object DongleStateDefinition : (Scope, ParametersHolder) -> DongleState {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DongleState {
        val peerIdProvider = scope.get<PeerIdProvider>()
        // Each invocation creates its own CoroutineScope backed by Dispatchers.Default, the shared
        // pool meant for CPU-bound work.
        val coroutineScopeDefault = CoroutineScope(Dispatchers.Default)
        return DongleState(peerIdProvider, coroutineScopeDefault)
    }
}
