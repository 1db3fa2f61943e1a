/*
 * Builds a KeyEventProcessorImpl for Koin by resolving its collaborators from the supplied scope
 * and passing them to the constructor in a fixed order. The object is itself the function, so it
 * can be registered directly as a definition, and it keeps no state between calls.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyCodesHandlerCache
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.coresdk.rcu.impl.LongPressService
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * All eight dependencies use get, so a missing definition fails resolution.
 */
internal object KeyEventProcessorFactory : (Scope, ParametersHolder) -> KeyEventProcessorImpl {
    /**
     * Parameters are never read, so values passed at injection time have no effect, and each call
     * constructs a new instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): KeyEventProcessorImpl {
        // Arguments are positional, so their order must match the constructor's parameters, and
        // each one names its type explicitly.
        return KeyEventProcessorImpl(
            scope.get<RcuButtonProvider>(),
            scope.get<KeyCodesHandlerCache>(),
            scope.get<AgentRepository>(),
            scope.get<UserGesturesAgent>(),
            scope.get<FeedbackAgent>(),
            scope.get<PeerIdProvider>(),
            scope.get<DeviceDataDao>(),
            scope.get<LongPressService>()
        )
    }
}
