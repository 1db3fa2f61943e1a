package org.nortador.desktopapp.coresdk.usb

import org.nortador.desktopapp.service.rcu.DeviceSpecs

/**
 * Reads from the attached dongle what is not cached yet; null when it cannot be read.
 */
interface USBRemoteInfoProvider {
    suspend fun getDongleSpecs(): DeviceSpecs?
    suspend fun getRemoteSpecs(): DeviceSpecs?
    suspend fun getDongleMacAddress(): String?
    suspend fun getRemoteMacAddress(): String?
    suspend fun getRemoteBatteryLevel(): Int?
}

/**
 * What was last read from the attached dongle, without touching the device.
 */
interface USBStaticRemoteInfoProvider {
    fun dongleSpecs(): DeviceSpecs?
    fun remoteSpecs(): DeviceSpecs?
    fun dongleMacAddress(): String?
    fun remoteMacAddress(): String?
}
