/*
 * Keeps firmware version metadata in the preferences storage as two separate field groups, one for
 * the remotely published firmware and one for the dongle. Each update method copies one Firmware
 * value into its own group only and leaves the other group as it was. Both go through a shared
 * read-modify-write helper that stores a default record on first use.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class FirmwareVersionMetaDataDaoModernImpl(
    private val preferencesFileStorage: PreferencesFileStorage
) : FirmwareVersionMetaDataDao {
    override fun updateRemoteMetadata(metadata: Firmware): FirmwareVersionMetaData {
        return update {
            it.copy(
                remoteVersion = metadata.firmwareVersion,
                remoteUrl = metadata.downloadUrl,
                remoteFileName = metadata.fileName,
                remoteHardwareVersion = metadata.hardwareVersion
            )
        }
    }

    /**
     * Maps the same Firmware properties as updateRemoteMetadata but into the dongle fields, so
     * stored remote data survives a dongle update.
     */
    override fun updateDongleMetadata(metadata: Firmware): FirmwareVersionMetaData {
        return update {
            it.copy(
                dongleHardwareVersion = metadata.hardwareVersion,
                dongleVersion = metadata.firmwareVersion,
                downloadUrlDongle = metadata.downloadUrl,
                fileNameDongle = metadata.fileName
            )
        }
    }

    override fun get(): FirmwareVersionMetaData {
        return preferencesFileStorage.firmwareVersionMetaData
            ?: DefaultEntities.defaultFirmwareVersionMetaData.also {
                preferencesFileStorage.firmwareVersionMetaData = it
            }
    }

    private fun update(operation: (FirmwareVersionMetaData) -> FirmwareVersionMetaData): FirmwareVersionMetaData {
        val newValue = operation(get())
        preferencesFileStorage.firmwareVersionMetaData = newValue
        return newValue
    }
}
