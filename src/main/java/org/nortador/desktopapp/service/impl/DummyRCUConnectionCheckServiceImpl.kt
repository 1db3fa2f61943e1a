package org.nortador.desktopapp.service.impl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.service.RCUConnectionCheckService

/**
 * Hosts that need no remote driver never check the remote: its status stays unknown.
 */
class DummyRCUConnectionCheckServiceImpl : RCUConnectionCheckService {
    override val findMyRemoteAvailableStatus: StateFlow<RemoteStatus?> = MutableStateFlow<RemoteStatus?>(null).asStateFlow()
}
