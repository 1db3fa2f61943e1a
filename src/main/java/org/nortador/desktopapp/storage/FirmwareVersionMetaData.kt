package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

/**
 * Latest firmware published for the dongle and the remote (RCU), as read from the firmware JSON.
 */
@Serializable
data class FirmwareVersionMetaData(
    val dongleHardwareVersion: String? = null,
    val dongleFirmwareVersion: String? = null,
    val dongleDownloadUrl: String? = null,
    val dongleFirmwareFilename: String? = null,
    val rcuHardwareVersion: String? = null,
    val rcuFirmwareVersion: String? = null,
    val rcuDownloadUrl: String? = null,
    val rcuFirmwareFilename: String? = null,
)
