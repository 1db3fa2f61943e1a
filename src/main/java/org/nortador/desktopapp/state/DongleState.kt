package org.nortador.desktopapp.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider

/**
 * The dongle counts as connected while a peer (its serial number) is attached.
 */
class DongleState(
    peerIdProvider: PeerIdProvider,
    scope: CoroutineScope,
) {
    val isConnected: StateFlow<Boolean> = peerIdProvider.peerIdStream
        .map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, peerIdProvider.peerIdStream.value != null)
}
