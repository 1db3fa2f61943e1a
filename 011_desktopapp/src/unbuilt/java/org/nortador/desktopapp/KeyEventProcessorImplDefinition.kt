package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.impl.FeedbackAgent
import org.nortador.desktopapp.coresdk.agent.impl.UserGesturesAgent
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.coresdk.rcu.impl.KeyEventProcessorImpl
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * getAll gathers every registered DesktopAppAgent and returns an empty list if there are none.
 * Every other argument is resolved singly and must be registered.
 */
internal val KeyEventProcessorImplDefinition: Definition<KeyEventProcessorImpl> = {
    KeyEventProcessorImpl(
        get<RcuButtonProvider>(),
        this.getAll<DesktopAppAgent>(),
        get<AgentRepository>(),
        get<UserGesturesAgent>(),
        get<FeedbackAgent>(),
        get<PeerIdProvider>(),
        get<DeviceDataDao>()
    )
}
