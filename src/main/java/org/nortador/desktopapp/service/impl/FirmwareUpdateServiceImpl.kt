/*
 * Checks remote firmware lists for the attached RCU and dongle and downloads the newest qualifying
 * firmware file for each. checkForUpdates runs the RCU check and then the dongle check, and each
 * check calls getAvailableFirmwares and then downloadFirmware. The chosen firmware's metadata goes
 * to the DAO before its file is written into the manager's firmware folder. The combined result is
 * published through a state flow that UI code can observe.
 */
package org.nortador.desktopapp.service.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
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
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.FirmwareUpdateService.ApiRCUFirmwareList
import org.nortador.desktopapp.service.FirmwareUpdateService.ApiRCUHardware
import org.nortador.desktopapp.service.FirmwareUpdateService.DongleFirmwareList
import org.nortador.desktopapp.service.FirmwareUpdateService.RCUFirmwareList
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.service.rcu.Firmware
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.desktopapp.service.rcu.FileName
import org.nortador.desktopapp.service.rcu.FirmwareUrl
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

internal class FirmwareUpdateServiceImpl(
    private val scope: CoroutineScope,
    private val config: StageConfig,
    private val httpClient: HttpClient,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao,
    private val firmwareUpdateManager: FirmwareUpdateManager,
) : FirmwareUpdateService {
    private val logger = KotlinLogging.logger {}

    /**
     * Starts as false and changes only when checkForUpdates completes both checks without
     * throwing.
     */
    private val _notifyUserOfUpdate: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val notifyUserOfUpdate: Flow<Boolean>
        get() = _notifyUserOfUpdate.asStateFlow()

    /**
     * Delegates to the DAO on every access, so each read reflects the latest stored remote or
     * dongle metadata.
     */
    override val firmwareMetaData: FirmwareVersionMetaData
        get() = firmwareVersionMetaDataDao.get()

    override suspend fun checkForUpdates() {
        logger.debug { "Start checking for firmware update" }
        // A failure in the RCU check skips the dongle check, and the flag keeps its previous value
        // because the catch only logs.
        try {
            val requireRcuUpdate: Boolean = checkForUpdate<RCUFirmwareList>(
                DeviceType.Rcu,
                config.environmentConfig.rcuFirmwareVersionUrl,
            ) { firmwareVersionMetaDataDao.updateRemoteMetadata(it) }

            val requireDongleUpdate: Boolean = checkForUpdate<DongleFirmwareList>(
                DeviceType.Dongle,
                config.environmentConfig.dongleFirmwareVersionUrl,
            ) { firmwareVersionMetaDataDao.updateDongleMetadata(it) }

            val updateAvailable = requireRcuUpdate || requireDongleUpdate
            _notifyUserOfUpdate.emit(updateAvailable)
            logger.debug {
                "End checking for firmware update with result: ${"NO ".takeIf { !updateAvailable }.orEmpty()}update available"
            }
        } catch (e: Throwable) {
            logger.error("Error checking latest app version available", e)
        }
    }

    /**
     * Returns true when a firmware was selected and its download was awaited; the value does not
     * show whether the file was actually written, since downloadFirmware can return early.
     */
    private suspend inline fun <reified T : ApiRCUFirmwareList> checkForUpdate(
        deviceType: DeviceType,
        downloadUrl: String,
        storeFunction: (Firmware) -> FirmwareVersionMetaData,
    ): Boolean {
        // A null version means no device of this type is attached, so the method returns false
        // before any network request.
        val attachedVersion = firmwareUpdateManager.getAttachedDeviceVersion(deviceType) ?: return false
        // Keeps the newest firmware that is an upgrade over the attached device, then stores and downloads it
        val requireUpdate =
            getAvailableFirmwares<T>(downloadUrl)
                .fold(attachedVersion to null as Firmware?) { (current, result), newVersion ->
                    when {
                        // Each candidate is compared with the last accepted spec, not the attached
                        // one. For example, with list [A, B, C], if A passes against the attached
                        // spec, B fails against A, and C passes against A, then C is selected.
                        current.requireUpdate(newVersion.hardwareVersion, newVersion.firmwareVersion) ->
                            DeviceSpecs(newVersion.hardwareVersion, newVersion.firmwareVersion) to newVersion
                        else -> current to result
                    }
                }.second?.also { storeFunction(it) }
                ?.also { firmware -> downloadFirmware(firmware.downloadUrl.value, firmware.fileName.value).await() } != null

        return requireUpdate
    }

    private suspend fun downloadFirmware(
        firmwareUrl: String,
        firmwareFileName: String,
    ) = scope.async {
        logger.debug { "Downloading firmware from URL: $firmwareUrl" }

        val firmwareFile = File(firmwareUpdateManager.firmwareFolder, firmwareFileName)
        // Canonical paths resolve ".." segments and symlinks. A file name such as "../x.bin" lands
        // outside the folder and is rejected, and a name of "." resolves to the folder itself and
        // is also rejected.
        val firmwareDir = File(firmwareUpdateManager.firmwareFolder, ".").canonicalFile
        val canonicalFirmwareFile = firmwareFile.canonicalFile
        if (canonicalFirmwareFile == firmwareDir || !canonicalFirmwareFile.toPath().startsWith(firmwareDir.toPath())) {
            logger.error { "Firmware file name $firmwareFileName does not resolve inside the firmware folder" }
            return@async
        }

        // Any previous file is removed so createNewFile below can succeed. If deletion fails,
        // createNewFile returns false and the download is skipped.
        if (firmwareFile.exists()) {
            val isDeleted = firmwareFile.delete()
            logger.debug { "Previously downloaded file was deleted: $isDeleted" }
        }

        val successfullyCreated = firmwareFile.createNewFile()

        if (!successfullyCreated) return@async

        // Streams the response body straight into the file, and copyAndClose closes the file's
        // write channel when the copy ends.
        val httpResponse = httpClient.prepareGet(firmwareUrl).execute()
        httpResponse.bodyAsChannel().copyAndClose(firmwareFile.writeChannel())

        logger.debug { "Firmware file $firmwareFile was created" }
    }

    private suspend inline fun <reified T : ApiRCUFirmwareList> getAvailableFirmwares(url: String): List<Firmware> {
        logger.debug { "Requesting available firmwares from: $url" }
        val httpResponse = httpClient.prepareGet(url) { contentType(ContentType.Application.Json) }.execute()
        val rawRcuVersionBody = httpResponse.body<String>()
        // Uses the default Json instance, so keys absent from T make decoding throw. That
        // exception reaches the catch in checkForUpdates.
        val result: T = Json.decodeFromString(rawRcuVersionBody)
        logger.debug { "Available firmwares: $result" }
        // The newer map is used whenever it is present, and the older map is only a fallback.
        return when (val newMap = result.hardwareFirmwareMapNew) {
            null -> result.hardwareFirmwareMap.toList()
            else -> newMap.toList()
        }
    }

    /**
     * Flattens a list of maps keyed by hardware version string into one Firmware per entry. For
     * example, [{"a":x},{"b":y,"c":z}] gives three Firmware objects in iteration order, and that
     * order decides the fold result in checkForUpdate.
     */
    private fun List<Map<String, ApiRCUHardware>>.toList(): List<Firmware> =
        fold(mutableListOf()) { acc, firmwareEntries ->
            firmwareEntries.toList().map { firmwareEntry ->
                Firmware(
                    hardwareVersion = HardwareVersion(firmwareEntry.first),
                    firmwareVersion = FirmwareVersion(firmwareEntry.second.firmwareVersion),
                    fileName = FileName(firmwareEntry.second.fileName),
                    downloadUrl = FirmwareUrl(firmwareEntry.second.url),
                )
            }.let { acc.apply { addAll(it) } }
        }
}
