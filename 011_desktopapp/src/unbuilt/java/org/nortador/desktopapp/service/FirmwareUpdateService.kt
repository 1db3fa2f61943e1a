package org.nortador.desktopapp.service

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.nortador.desktopapp.storage.FirmwareVersionMetaData

interface FirmwareUpdateService {
    val notifyUserOfUpdate: Flow<Boolean>
    val
            firmwareMetaData: FirmwareVersionMetaData

    suspend fun checkForUpdates()

    /**
     * A list of pairs, not a map, so repeated hardware keys and their order survive decoding.
     */
    @Serializable
    data class RCUFirmwareList(
        @SerialName("SoloRCUHardware")
        override val hardwareFirmwareMap: List<Pair<String, ApiRCUHardware>>,
    ) : ApiRCUFirmwareList

    @Serializable
    data class DongleFirmwareList(
        @SerialName("SoloDongleHardware")
        override val hardwareFirmwareMap: List<Pair<String, ApiRCUHardware>>,
    ) : ApiRCUFirmwareList

    /**
     * Both lists implement this so callers can read either alike; they differ only in JSON key.
     */
    interface ApiRCUFirmwareList {
        val hardwareFirmwareMap: List<Pair<String, ApiRCUHardware>>
    }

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
