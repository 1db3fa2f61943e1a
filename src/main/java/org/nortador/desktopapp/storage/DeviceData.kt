package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * Identity of this installation, sent to the cloud and the browser extension.
 */
@Serializable
data class DeviceData(
    val deviceId: String,
    val alternateId: String,
    val browserAgentVersion: String,
)
