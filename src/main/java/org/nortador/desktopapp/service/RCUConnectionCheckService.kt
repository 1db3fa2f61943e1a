package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.StateFlow
import org.nortador.desktopapp.coresdk.usb.RemoteStatus

/**
 * Whether the remote is found and answers; null while unknown.
 */
interface RCUConnectionCheckService {
    val findMyRemoteAvailableStatus: StateFlow<RemoteStatus?>
}
