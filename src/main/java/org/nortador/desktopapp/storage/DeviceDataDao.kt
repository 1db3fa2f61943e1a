package org.nortador.desktopapp.storage

interface DeviceDataDao {
    fun saveDeviceIds(deviceId: String, alternateId: String): DeviceData
    fun updateVersion(browserAgentVersion: String): DeviceData
    fun get(): DeviceData
}
