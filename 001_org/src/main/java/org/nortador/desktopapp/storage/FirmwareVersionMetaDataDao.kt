package org.nortador.desktopapp.storage

interface FirmwareVersionMetaDataDao {
    /**
     * The latest firmware stored from the firmware JSON.
     */
    fun get(): FirmwareVersionMetaData
}
