package org.nortador.desktopapp.coresdk.peer

import kotlinx.coroutines.flow.StateFlow

/**
 * The id of the attached remote, through which a secondary core reaches its peer; null when none is attached.
 */
interface PeerIdProvider {
    val peerIdStream: StateFlow<String?>
    fun attachNewPeer(serialNumber: String)
    fun detachPeer()
}
