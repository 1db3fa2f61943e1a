package org.nortador.desktopapp.coresdk.peer.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider

/**
 * The peer id is the device name of this app joined to the serial number of the attached dongle.
 */
class PeerIdProviderImpl(private val stageConfig: StageConfig) : PeerIdProvider {
    private val _peerIdStream = MutableStateFlow<String?>(null)
    override val peerIdStream: StateFlow<String?> = _peerIdStream.asStateFlow()

    override fun attachNewPeer(serialNumber: String) {
        _peerIdStream.value = "${stageConfig.applicationConfig.deviceName}-$serialNumber"
    }

    override fun detachPeer() {
        _peerIdStream.value = null
    }
}
