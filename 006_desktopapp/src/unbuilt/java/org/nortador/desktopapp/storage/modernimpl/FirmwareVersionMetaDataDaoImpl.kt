/*
 * Keeps a single FirmwareVersionMetaData record in PreferencesFileStorage, holding two groups of
 * firmware fields: remote and dongle. Each update method copies one Firmware's hardware version,
 * firmware version, download URL and file name into its own group and leaves the other group
 * unchanged. get writes the default when nothing is stored, so updates always start from a full
 * record.
 */
package org.nortador.desktopapp.storage.modernimpl

import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class FirmwareVersionMetaDataDaoImpl(
    private val preferencesFileStorage: PreferencesFileStorage,
) : FirmwareVersionMetaDataDao {

    /**
     * Only the four remote fields change; the dongle values from the last updateDongleMetadata
     * stay as they were.
     */
    override fun updateRemoteMetadata(metadata: Firmware): FirmwareVersionMetaData {
        return update {
            it.copy(
                remoteHardwareVersion = metadata.hardwareVersion,
                remoteFirmwareVersion = metadata.firmwareVersion,
                remoteDownloadUrl = metadata.downloadUrl,
                remoteFileName = metadata.fileName,
            )
        }
    }

    override fun updateDongleMetadata(metadata: Firmware): FirmwareVersionMetaData {
        return update {
            it.copy(
                dongleHardwareVersion = metadata.hardwareVersion,
                dongleFirmwareVersion = metadata.firmwareVersion,
                dongleDownloadUrl = metadata.downloadUrl,
                dongleFileName = metadata.fileName,
            )
        }
    }

    override fun get(): FirmwareVersionMetaData {
        return preferencesFileStorage.firmwareVersionMetaData
            ?: DefaultEntities.defaultFirmwareVersionMetaData
                .also { preferencesFileStorage.firmwareVersionMetaData = it }
    }

    /**
     * Reads through get, so the first update on empty storage persists the default before the
     * modified copy overwrites it.
     */
    private fun update(operation: (FirmwareVersionMetaData) -> FirmwareVersionMetaData): FirmwareVersionMetaData {
        return operation(get())
            .also { preferencesFileStorage.firmwareVersionMetaData = it }
    }
}
