/*
 * Checks the remote-control and dongle firmware lists against the attached hardware, records
 * metadata for a newer firmware it picks, downloads that firmware file into the firmware folder,
 * and publishes whether the user should be told. checkForUpdates drives the flow: for each device
 * type, checkForUpdate asks the manager for the attached specs, getAvailableFirmwares fetches and
 * flattens the JSON list, and downloadFirmware writes the file inside the injected scope. The
 * result is kept in a state flow that callers observe through notifyUserOfUpdate.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import mu.KotlinLogging

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.FirmwareUpdateService.ApiRCUFirmwareList
import org.nortador.desktopapp.service.FirmwareUpdateService.DongleFirmwareList
import org.nortador.desktopapp.service.FirmwareUpdateService.RCUFirmwareList
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FileName
import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.service.rcu.FirmwareUrl
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class FirmwareUpdateServiceImpl(
    private val scope: CoroutineScope,
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao,
    private val firmwareUpdateManager: FirmwareUpdateManager,
) : FirmwareUpdateService {

    private val logger = KotlinLogging.logger {}

    /**
     * Starts at false; a new value is emitted only when both device checks finish without
     * throwing.
     */
    private val _notifyUserOfUpdate = MutableStateFlow(false)
    override val notifyUserOfUpdate: Flow<Boolean>
        get() = _notifyUserOfUpdate.asStateFlow()

    override fun getFirmwareMetaData() = firmwareVersionMetaDataDao.get()

    /**
     * The remote-control check runs before the dongle check, one after the other. If the first one
     * throws, the second is skipped and no new notify value is emitted.
     */
    override suspend fun checkForUpdates() {
        logger.debug { "checkForUpdates:" }
        runCatching {
            val requireRcuUpdate = checkForUpdate<RCUFirmwareList>(
                deviceType = DeviceType.Rcu,
                downloadUrl = config.environmentConfig.rcuFirmwareVersionUrl
            ) { firmwareVersion ->
                firmwareVersionMetaDataDao.updateRemoteMetadata(firmwareVersion)
            }
            val requireDongleUpdate = checkForUpdate<DongleFirmwareList>(
                deviceType = DeviceType.Dongle,
                downloadUrl = config.environmentConfig.dongleFirmwareVersionUrl
            ) { firmwareVersion ->
                firmwareVersionMetaDataDao.updateDongleMetadata(firmwareVersion)
            }
            // Both flags are already computed, so the short-circuit here never skips a check.
            val notify = requireRcuUpdate || requireDongleUpdate
            _notifyUserOfUpdate.emit(notify)
            logger.debug { "checkForUpdates finished. notify=${notify} " }
        }.onFailure {
            logger.error("Error checking latest app version available", it)
        }
    }

    /**
     * Returns true only after a firmware was chosen, its metadata stored and its download awaited.
     * It returns false when no device of this type is attached or no listed entry needs an update.
     */
    private suspend inline fun <reified T : ApiRCUFirmwareList> checkForUpdate(
        deviceType: DeviceType,
        downloadUrl: String,
        storeFunction: (Firmware) -> FirmwareVersionMetaData
    ): Boolean {
        // Null means no device of this type is attached, and the method then returns false without
        // any network request.
        val currentDeviceHardwareVersion = firmwareUpdateManager.getAttachedDeviceVersion(deviceType)

        if (currentDeviceHardwareVersion != null) {
            var newestVersionAvailable: DeviceSpecs = currentDeviceHardwareVersion
            var lastFirmwareVersion: Firmware? = null

            // keep the last listed firmware that is newer than the best one seen so far
            getAvailableFirmwares<T>(downloadUrl).forEach { firmware ->
                if (newestVersionAvailable.requireUpdate(firmware.hardwareVersion, firmware.firmwareVersion)) {
                    // Later entries are compared against this new best, not against the attached
                    // device, so the one chosen is the last entry that passes requireUpdate
                    // against the running best.
                    newestVersionAvailable = DeviceSpecs(firmware.hardwareVersion, firmware.firmwareVersion)
                    lastFirmwareVersion = firmware
                }
            }
            lastFirmwareVersion?.let { firmware ->
                storeFunction(firmware)
                // Awaiting makes a failed download, including a rejected file name, surface here
                // and reach the runCatching in checkForUpdates.
                downloadFirmware(
                    firmwareUrl = firmware.downloadUrl,
                    firmwareFileName = firmware.fileName.value
                ).await()
                // Because the lambda is inlined, this return leaves checkForUpdate itself, not
                // just the let block.
                return true
            }
        }
        return false
    }

    /**
     * The download runs in the service's own scope rather than the caller's, and it returns a
     * Deferred that the caller must await.
     */
    private suspend fun downloadFirmware(
        firmwareUrl: String,
        firmwareFileName: String
    ) = scope.async {
        logger.debug { "downloadFirmware:: firmwareUrl=$firmwareUrl" }
        val firmwareFile = File(firmwareUpdateManager.firmwareFolder, firmwareFileName)
        val firmwareFolderPath = File(firmwareUpdateManager.firmwareFolder, "").canonicalFile.toPath()
        val firmwareFilePath = firmwareFile.canonicalFile.toPath()
        // With a folder of /fw, the name "../x.bin" resolves to /x.bin, which is outside /fw, and
        // an empty name resolves to /fw itself. Both fail this check and throw
        // IllegalArgumentException.
        require(firmwareFilePath != firmwareFolderPath && firmwareFilePath.startsWith(firmwareFolderPath)) {
            "Firmware file name is outside the firmware folder: $firmwareFileName"
        }

        // clean previous firmware file in folder
        if (firmwareFile.exists()) {
            val deleted = firmwareFile.delete()
            logger.debug { "downloadFirmware:: previous file deleted=$deleted" }
        }
        // If the old file could not be deleted, createNewFile returns false and the download is
        // skipped without an error.
        val succeed = firmwareFile.createNewFile()
        if (succeed) {
            val response: HttpResponse = httpClient.get(firmwareUrl)
            // copyAndClose streams the response body into the file and closes the file channel
            // when copying ends.
            response.bodyAsChannel().copyAndClose(firmwareFile.writeChannel())
            logger.debug { "downloadFirmware:: finished firmwareToDownload=$firmwareFile" }
        }
    }

    private suspend inline fun <reified T : ApiRCUFirmwareList> getAvailableFirmwares(url: String): List<Firmware> {
        logger.debug { "checkAttachedDeviceVersion:: getAvailableFirmwares for url=$url" }
        val json = Json

        return httpClient.get(url) {
            contentType(ContentType.Application.Json)
        }.body<String>().let { jsonString ->
            val result = json.decodeFromString(json.serializersModule.serializer<T>(), jsonString)
            val firmwares: MutableList<Firmware> = mutableListOf()
            // Each element of hardwareFirmwareMap is a map from hardware version to an entry
            // holding the firmware version, file name and URL. They are flattened into one list in
            // iteration order.
            result.hardwareFirmwareMap.forEach { hardwareToFirmwareEntry ->
                hardwareToFirmwareEntry.toList().forEach { firmwareEntry ->
                    firmwares.add(
                        Firmware(
                            hardwareVersion = HardwareVersion(firmwareEntry.first),
                            firmwareVersion = FirmwareVersion(firmwareEntry.second.firmwareVersion),
                            fileName = FileName(firmwareEntry.second.fileName),
                            firmwareUrl = FirmwareUrl(firmwareEntry.second.url)
                        )
                    )

                }
            }
            // This non-local return leaves getAvailableFirmwares with the flattened list.
            return firmwares
        }
    }
}
