/*
 * Stores device identifiers and the browser agent version in PreferencesFileStorage. Each write
 * reads the current record through get, which saves a default if none exists, copies it with the
 * changed fields and writes it back.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao

internal class DeviceDataDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) : DeviceDataDao {
    /**
     * Both ids are replaced together, and browserAgentVersion is kept from the current record.
     */
    override fun saveDeviceIds(deviceId: String, alternateId: String) =
        update { it.copy(deviceId = deviceId, alternateId = alternateId) }

    /**
     * Only the version changes, and the stored ids are kept.
     */
    override fun updateVersion(browserAgentVersion: String) =
        update { it.copy(browserAgentVersion = browserAgentVersion) }

    override fun get(): DeviceData {
        val deviceData = preferencesFileStorage.deviceData
        if (deviceData == null) {
            val defaultDeviceData = DefaultEntities.defaultDeviceData
            preferencesFileStorage.deviceData = defaultDeviceData
            return defaultDeviceData
        }
        return deviceData
    }

    private fun update(operation: (DeviceData) -> DeviceData): DeviceData {
        val deviceData = operation(get())
        preferencesFileStorage.deviceData = deviceData
        return deviceData
    }
}
