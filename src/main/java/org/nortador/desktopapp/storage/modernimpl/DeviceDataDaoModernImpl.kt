/*
 * Keeps device identifiers and the browser agent version in the preferences storage. The first
 * get() with nothing stored generates new ids through DefaultEntities and saves them, so later
 * reads return those same ids until saveDeviceIds replaces them.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao

class DeviceDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : DeviceDataDao {
    override fun saveDeviceIds(
        deviceId: String,
        alternateId: String
    ): DeviceData {
        return update {
            it.copy(
                deviceId = deviceId,
                alternateId = alternateId
            )
        }
    }

    override fun updateVersion(browserAgentVersion: String): DeviceData {
        // Only browserAgentVersion changes; the stored ids are kept.
        return update {
            it.copy(browserAgentVersion = browserAgentVersion)
        }
    }

    override fun get(): DeviceData {
        return preferencesFileStorage.deviceData ?: DefaultEntities.defaultDeviceData.also {
            preferencesFileStorage.deviceData = it
        }
    }

    private fun update(operation: (DeviceData) -> DeviceData): DeviceData {
        val newValue = operation(get())
        preferencesFileStorage.deviceData = newValue
        return newValue
    }
}
