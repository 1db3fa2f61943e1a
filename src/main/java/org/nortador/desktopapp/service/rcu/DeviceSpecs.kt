package org.nortador.desktopapp.service.rcu

import kotlinx.serialization.Serializable

enum class DeviceType { Dongle, Rcu }

/**
 * Hardware and firmware versions of the dongle or the remote.
 */
@Serializable
data class DeviceSpecs(
    val hardwareVersion: HardwareVersion,
    val firmwareVersion: FirmwareVersion,
    val batteryLevel: Int? = null,
) {
    /**
     * A firmware applies only to the hardware version it was built for, and is an update only
     * when it is newer than the installed one.
     */
    fun requireUpdate(hardwareVersion: HardwareVersion, firmwareVersion: FirmwareVersion): Boolean =
        this.hardwareVersion.version() == hardwareVersion.version() &&
            firmwareVersion.version() > this.firmwareVersion.version()

    fun requireUpdate(hardwareVersion: String, firmwareVersion: String): Boolean =
        requireUpdate(HardwareVersion(hardwareVersion), FirmwareVersion(firmwareVersion))
}
