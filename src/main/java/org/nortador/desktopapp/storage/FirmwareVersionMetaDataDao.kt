package org.nortador.desktopapp.storage

import org.nortador.desktopapp.service.rcu.Firmware

interface FirmwareVersionMetaDataDao {
    /**
     * The latest firmware stored from the firmware JSON.
     */
    fun get(): FirmwareVersionMetaData

    fun updateRemoteMetadata(metadata: Firmware): FirmwareVersionMetaData
    fun updateDongleMetadata(metadata: Firmware): FirmwareVersionMetaData
}
