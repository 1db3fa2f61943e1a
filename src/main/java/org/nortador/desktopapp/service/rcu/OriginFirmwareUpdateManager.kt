/*
 * Compares the firmware versions stored in metadata against the attached Dongle and Rcu, and
 * writes new firmware over USB to whichever device needs it. updateDevicesFirmware() drives the
 * flow: for each device type with both versions recorded, it calls prepareDeviceUpdate. That
 * method asks isDeviceUpdateRequired, which goes through getAttachedDeviceVersion, and then
 * locates the image through getDeviceFirmwareFile and firmwareFolder. Prepared entries are
 * gathered into one list and handed to the USB provider in a single write. A preparation failure
 * for either device ends the run with false before anything is written.
 */
package org.nortador.desktopapp.service.rcu

import java.io.File
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class OriginFirmwareUpdateManager(
    private val usbProvider: USBProvider,
    private val usbRemoteInfoProvider: USBRemoteInfoProvider,
    private val appDataFolder: String,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao
) : FirmwareUpdateManager {

    private val logger = KotlinLogging.logger {}

    /**
     * Rebuilt on every access. mkdir creates only the last level, so appDataFolder must already
     * exist, otherwise this throws RuntimeException. Both branches return the same File.
     */
    override val firmwareFolder: File get() {
        return File(appDataFolder, FIRMWARE_FOLDER_NAME).run {
            if (!exists()) {
                val created = mkdir()
                if (!created) {
                    throw RuntimeException("Firmware download folder could not be created")
                }
                this
            } else {
                this
            }
        }
    }

    /**
     * Returns null before any specs are read when no dongle is attached or its vendor/product pair
     * is not installed. Rcu specs are therefore also only read while an installed dongle is
     * present.
     */
    override suspend fun getAttachedDeviceVersion(deviceType: DeviceType): DeviceSpecs? {
        val dongle = usbProvider.getAttachedDongle() ?: return null
        val dongleInstalled = usbProvider.isDongleInstalled(dongle.vendorId, dongle.productId)
        if (!dongleInstalled) return null

        return when (deviceType) {
            DeviceType.Dongle -> usbRemoteInfoProvider.getDongleSpecs()
            DeviceType.Rcu -> usbRemoteInfoProvider.getRemoteSpecs()
        }
    }

    override suspend fun isDeviceUpdateRequired(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): Boolean {
        val specs = getAttachedDeviceVersion(deviceType)
        // A null specs result, meaning no usable device, counts as no update needed.
        // prepareDeviceUpdate then reports NotRequired rather than Failed.
        val updateRequired = specs?.requireUpdate(hardwareVersion, firmwareVersion) ?: false
        return updateRequired
    }

    private suspend fun prepareDeviceUpdate(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): PrepareDeviceUpdateResult {

        if (!isDeviceUpdateRequired(deviceType, hardwareVersion, firmwareVersion)) {
            logger.debug { "Update not required for device $deviceType with $hardwareVersion $firmwareVersion" }
            return PrepareDeviceUpdateResult.NotRequired
        }

        // A filename missing from the metadata and a file missing on disk both lead to Failed,
        // which makes updateDevicesFirmware return false.
        val firmwareFile = getDeviceFirmwareFile(deviceType)
        if (firmwareFile != null && firmwareFile.exists()) {
            // The whole image is read into memory to compute the CRC.
            val crcHex = Crc16.printable(firmwareFile.readBytes())
            logger.info { "Updating device $deviceType with $hardwareVersion $firmwareVersion" }
            // The start command carries the CRC of the firmware image
            val startUpdateCommand = startCommand(deviceType) + crcHex
            return PrepareDeviceUpdateResult.Succeeded(
                USBRemoteUpdateInformation(
                    deviceType,
                    startUpdateCommand,
                    firmwareFile,
                    endCommand(deviceType)
                )
            )
        } else {
            logger.error { "Firmware file does not exist for $deviceType" }
            return PrepareDeviceUpdateResult.Failed
        }
    }

    /**
     * Private overload that suspends until the provider's write result for the whole list is
     * available.
     */
    private suspend fun updateDevicesFirmware(
        updateInformation: List<USBRemoteUpdateInformation>
    ): Boolean {
        return usbProvider.writeDeviceFirmware(updateInformation)
            .await()
    }

    override suspend fun updateDevicesFirmware(): Boolean {

        val metaData = firmwareVersionMetaDataDao.get()

        val dongleUpdateInformation: USBRemoteUpdateInformation? = run {
            val hardwareVersion = metaData.dongleHardwareVersion
            val firmwareVersion = metaData.dongleFirmwareVersion
            if (hardwareVersion != null && firmwareVersion != null) {
                // The return false inside this inline run leaves updateDevicesFirmware itself, so
                // a dongle failure skips Rcu preparation entirely.
                when (val res = prepareDeviceUpdate(
                        DeviceType.Dongle,
                        hardwareVersion,
                        firmwareVersion
                    )
                ) {
                    is PrepareDeviceUpdateResult.Failed -> return false
                    is PrepareDeviceUpdateResult.NotRequired -> null
                    is PrepareDeviceUpdateResult.Succeeded -> res.updateInformation
                }
            } else null
        }
        
        // Prepared after the dongle. A Failed result here also discards the dongle entry already
        // prepared, so nothing is written.
        val rcuUpdateInformation: USBRemoteUpdateInformation? = run {
            val hardwareVersion = metaData.rcuHardwareVersion
            val firmwareVersion = metaData.rcuFirmwareVersion
            if (hardwareVersion != null && firmwareVersion != null) {
                when (val res = prepareDeviceUpdate(
                        DeviceType.Rcu,
                        hardwareVersion,
                        firmwareVersion
                    )
                ) {
                    is PrepareDeviceUpdateResult.Failed -> return false
                    is PrepareDeviceUpdateResult.NotRequired -> null
                    is PrepareDeviceUpdateResult.Succeeded -> res.updateInformation
                }
            } else null
        }

        // When neither device needs an update, or no versions are recorded, the list is empty. It
        // is still passed to the provider, whose answer becomes the result.
        val updateInformation = listOfNotNull(dongleUpdateInformation, rcuUpdateInformation)
        return updateDevicesFirmware(updateInformation)
    }

    private fun getDeviceFirmwareFile(deviceType: DeviceType): File? {
        // Reads the metadata again instead of receiving the caller's copy.
        val metaData = firmwareVersionMetaDataDao.get()
        val filename = when (deviceType) {
            DeviceType.Dongle -> metaData.dongleFirmwareFilename
            DeviceType.Rcu -> metaData.rcuFirmwareFilename
        }

        // A File is built only when a filename is recorded; a null filename returns null.
        return filename?.let { File(firmwareFolder, filename) }
    }

    companion object {
        const val FIRMWARE_FOLDER_NAME = "firmwares"
    }
}
