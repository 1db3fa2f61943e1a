/*
 * Keeps firmware version metadata for the remote and the dongle in preferences file storage. Each
 * update reads the current value through get, replaces one side's four fields with values
 * unwrapped from a Firmware, and writes the whole object back. Because get stores a default when
 * nothing is saved, updates always start from a non-null value.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

internal class FirmwareVersionMetaDataDaoImpl(private val preferencesFileStorage: PreferencesFileStorage) :
    FirmwareVersionMetaDataDao {
    /**
     * Fills only the remote-side fields; the dongle-side fields are left as they were.
     */
    override fun updateRemoteMetadata(metadata: Firmware) = update {
        it.copy(
            rcuHardwareVersion = metadata.hardwareVersion.version,
            rcuFirmwareVersion = metadata.firmwareVersion.version,
            rcuDownloadUrl = metadata.downloadUrl.value,
            rcuFirmwareFilename = metadata.fileName.value,
        )
    }

    /**
     * Fills the dongle-side fields; the remote-side fields are left unchanged.
     */
    override fun updateDongleMetadata(metadata: Firmware) = update {
        it.copy(
            dongleHardwareVersion = metadata.hardwareVersion.version,
            dongleFirmwareVersion = metadata.firmwareVersion.version,
            dongleDownloadUrl = metadata.downloadUrl.value,
            dongleFirmwareFilename = metadata.fileName.value,
        )
    }

    /**
     * A missing entry is persisted as the default before it is returned.
     */
    override fun get(): FirmwareVersionMetaData {
        val firmwareVersionMetaData = preferencesFileStorage.firmwareVersionMetaData
        if (firmwareVersionMetaData == null) {
            val defaultFirmwareVersionMetaData = DefaultEntities.defaultFirmwareVersionMetaData
            preferencesFileStorage.firmwareVersionMetaData = defaultFirmwareVersionMetaData
            return defaultFirmwareVersionMetaData
        }
        return firmwareVersionMetaData
    }

    /**
     * The new value comes from applying operation to get(). On empty storage, updateDongleMetadata
     * therefore writes the default first, then the default with its dongle fields replaced. The
     * returned object is the one just stored.
     */
    private fun update(operation: (FirmwareVersionMetaData) -> FirmwareVersionMetaData): FirmwareVersionMetaData {
        val firmwareVersionMetaData = operation(get())
        // Writing back the whole copy keeps the other side's fields exactly as get() read them.
        preferencesFileStorage.firmwareVersionMetaData = firmwareVersionMetaData
        return firmwareVersionMetaData
    }
}
