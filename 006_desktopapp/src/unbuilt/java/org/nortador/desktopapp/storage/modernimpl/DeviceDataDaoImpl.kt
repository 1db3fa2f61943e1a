/*
 * Keeps a single DeviceData record in PreferencesFileStorage, writing the default on first read
 * when none exists. Every change copies the current record with new fields and stores the result.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao

class DeviceDataDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : DeviceDataDao {

    /**
     * Both ids go into one copy and one store; browserAgentVersion and any other fields keep their
     * current values.
     */
    override fun saveDeviceIds(deviceId: String, alternateId: String) =
        update { it.copy(deviceId = deviceId, alternateId = alternateId) }

    override fun updateVersion(browserAgentVersion: String) = update { it.copy(browserAgentVersion = browserAgentVersion) }

    override fun get(): DeviceData {
        return preferencesFileStorage.deviceData
            ?: DefaultEntities.defaultDeviceData
                .also { preferencesFileStorage.deviceData = it }
    }

    private fun update(operation: (DeviceData) -> DeviceData): DeviceData {
        return operation(get())
            .also { preferencesFileStorage.deviceData = it }
    }
}
