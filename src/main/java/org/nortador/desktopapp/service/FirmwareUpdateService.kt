/*
 * Declares the contract for a firmware update check and the JSON shapes of the firmware lists it
 * reads. The RCU and dongle lists decode from different keys into the same structure, so code can
 * handle both through ApiRCUFirmwareList.
 */
package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.FirmwareVersionMetaData

interface FirmwareUpdateService {
    val notifyUserOfUpdate: Flow<Boolean>
    val
            firmwareMetaData: FirmwareVersionMetaData

    /**
     * Returns nothing, so any outcome can only surface through the properties above.
     */
    suspend fun checkForUpdates()

    /**
     * A list of maps from hardware version to firmware, so repeated hardware keys and their order
     * survive decoding.
     */
    @Serializable
    data class RCUFirmwareList(
        @SerialName("SoloRCUHardware")
        override val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>,
        @SerialName("SoloRCUHardwareNew")
        override val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>? = null,
    ) : ApiRCUFirmwareList

    /**
     * Same shape as RCUFirmwareList but read from the dongle keys, and dongle entries reuse
     * ApiRCUHardware; the newer list stays null when its key is absent.
     */
    @Serializable
    data class DongleFirmwareList(
        @SerialName("SoloDongleHardware")
        override val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>,
        @SerialName("SoloDongleHardwareNew")
        override val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>? = null,
    ) : ApiRCUFirmwareList

    interface ApiRCUFirmwareList {
        val hardwareFirmwareMap: List<Map<String, ApiRCUHardware>>

        /**
         * The newer list; read instead of [hardwareFirmwareMap] when the JSON has it.
         */
        val hardwareFirmwareMapNew: List<Map<String, ApiRCUHardware>>?
    }

    /**
     * All three keys are required, so an entry missing any of them fails to decode.
     */
    @Serializable
    data class ApiRCUHardware(
        @SerialName("Version")
        val firmwareVersion: String,
        @SerialName("FileName")
        val fileName: String,
        @SerialName("URL")
        val url: String,
    )
}
