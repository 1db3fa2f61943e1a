package org.nortador.desktopapp.coresdk.peer

import kotlinx.coroutines.flow.StateFlow

/**
 * The serial number of the attached dongle, which the cloud knows the remote by; null while none
 * is attached.
 */
interface PeerIdProvider {
    val peerIdStream: StateFlow<String?>
    fun attachNewPeer(peerId: String?)
    fun detachPeer()
}
