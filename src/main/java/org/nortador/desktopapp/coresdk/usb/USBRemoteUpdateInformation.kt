package org.nortador.desktopapp.coresdk.usb

import java.io.File
import org.nortador.desktopapp.service.rcu.DeviceType

/**
 * One firmware write: the start command (carrying the image's CRC), the image, and the end command.
 */
data class USBRemoteUpdateInformation(
    val deviceType: DeviceType,
    val startUpdateCommand: String,
    val firmwareFile: File,
    val endCommand: String,
)

enum class RemoteStatus { Working, NotWorking, NotFound }
