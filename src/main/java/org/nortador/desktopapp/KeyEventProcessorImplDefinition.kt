package org.nortador.desktopapp

import org.koin.core.definition.Definition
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
 * Every argument is resolved singly and must be registered.
 */
internal val KeyEventProcessorImplDefinition: Definition<KeyEventProcessorImpl> = {
    KeyEventProcessorImpl(
        get<RcuButtonProvider>(),
        get<KeyCodesHandlerCache>(),
        get<AgentRepository>(),
        get<UserGesturesAgent>(),
        get<FeedbackAgent>(),
        get<PeerIdProvider>(),
        get<DeviceDataDao>(),
        get<LongPressService>()
    )
}
