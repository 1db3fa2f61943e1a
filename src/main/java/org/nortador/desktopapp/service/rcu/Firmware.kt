package org.nortador.desktopapp.service.rcu

import kotlin.jvm.JvmInline

@JvmInline
value class FileName(val value: String)

@JvmInline
value class FirmwareUrl(val value: String)

/**
 * One firmware of the firmware JSON: the hardware it is built for, its version and where to get it.
 */
data class Firmware(
    val hardwareVersion: HardwareVersion,
    val firmwareVersion: FirmwareVersion,
    val fileName: FileName,
    val downloadUrl: FirmwareUrl,
)
