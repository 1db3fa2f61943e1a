/*
 * Updates the firmware of a USB-attached dongle and the remote reached through it.
 * updateDevicesFirmware reads the stored hardware and firmware versions and handles the dongle
 * first, then the remote. For each device it checks whether an update is needed, finds the
 * firmware file in the app data folder and computes a CRC-16 over the file's bytes. It then passes
 * the start command with the CRC appended, the file and the end command to the USB provider and
 * awaits the result. Any failure stops the sequence and returns false.
 */
package org.nortador.desktopapp.service.rcu

import java.io.File
import mu.KotlinLogging
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

class OriginFirmwareUpdateManager(
    private val usbProvider: USBProvider,
    private val appDataFolder: String,
    private val firmwareVersionMetaDataDao: FirmwareVersionMetaDataDao,
) : FirmwareUpdateManager {

    private val logger = KotlinLogging.logger {}
    companion object {
        const val FIRMWARE_FOLDER_NAME = "firmwares"
    }

    /**
     * Lookup table of 256 entries, one CRC per possible byte value, built once per instance with
     * polynomial 0x1021 and read by crc16Array.
     */
    private val crc16Table = (0..255).map { input ->
        crc16(input.toUByte(), 0x1021u)
    }

    override fun getFirmwareFolder(): File {
        val folder = File(appDataFolder, FIRMWARE_FOLDER_NAME)
        // mkdir creates only the last level, so if appDataFolder itself is missing, creation fails
        // and this throws.
        if (!folder.exists()) {
            val created = folder.mkdir()
            if (!created) {
                throw RuntimeException("Firmware download folder could not be created")
            }
        }
        return folder
    }

    override suspend fun getAttachedDeviceVersion(deviceType: DeviceType): DeviceSpecs? {
        val attachedDongle = usbProvider.getAttachedDongle()
        // Both device types need an attached, installed dongle; the remote's specs are only
        // fetched through it.
        return if (attachedDongle == null) {
            null
        } else {
            val installed = usbProvider.isDongleInstalled(attachedDongle.vendorId, attachedDongle.productId)
            if (installed) {
                when (deviceType) {
                    DeviceType.Dongle -> usbProvider.getDongleSpecs()
                    DeviceType.Rcu -> usbProvider.getRemoteSpecs()
                }
            } else {
                return null
            }
        }
    }

    override suspend fun isDeviceUpdateRequired(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): Boolean {
        val currentDeviceVersion = getAttachedDeviceVersion(deviceType)
        // With no attached or installed device this yields false, so updateDeviceFirmware then
        // returns true without writing anything.
        return currentDeviceVersion?.requireUpdate(hardwareVersion, firmwareVersion) ?: false
    }

    override suspend fun updateDeviceFirmware(
        deviceType: DeviceType,
        hardwareVersion: String,
        firmwareVersion: String
    ): Boolean {
        val updateRequired = isDeviceUpdateRequired(deviceType, hardwareVersion, firmwareVersion)
        if (!updateRequired) {
            logger.debug { "Update not required for device $deviceType with $hardwareVersion $firmwareVersion" }
            return true
        }
        val firmwareFile = getDeviceFirmwareFile(deviceType)
        if (firmwareFile==null || !firmwareFile.exists()) {
            logger.error { "Firmware file does not exist for $deviceType" }
            return false
        }
        val bytes = firmwareFile.readBytes().asUByteArray()
        // The hex text has no zero padding, so a CRC of 0x0A3F is sent as "A3F".
        val crcHex = crc16Array(bytes).toInt().toString(16).uppercase()
        logger.info { "Updating device $deviceType with $hardwareVersion $firmwareVersion" }

        val startCommand = startCommand(deviceType) + crcHex
        val endCommand = endCommand(deviceType)
        // The provider gets the file itself, not the bytes read above for the CRC.
        return usbProvider.writeDeviceFirmware(deviceType, startCommand, firmwareFile, endCommand).await()
    }

    override suspend fun updateDevicesFirmware(): Boolean {
        val firmwareMetaData = firmwareVersionMetaDataDao.get()
        val devices = listOf(
            Pair(DeviceType.Dongle, Pair(firmwareMetaData.dongleHardwareVersion, firmwareMetaData.dongleFirmwareVersion)),
            Pair(DeviceType.Rcu, Pair(firmwareMetaData.rcuHardwareVersion, firmwareMetaData.rcuFirmwareVersion))
        )

        for (deviceVersions in devices) {
            val deviceType = deviceVersions.first
            // A missing version makes the whole call fail, even if the dongle was already updated.
            val hardwareVersion = deviceVersions.second.first ?: return false
            val firmwareVersion = deviceVersions.second.second ?: return false
            if (!updateDeviceFirmware(deviceType, hardwareVersion, firmwareVersion)) return false
        }

        return true
    }

    private fun getDeviceFirmwareFile(deviceType: DeviceType): File? {
        val firmwareMetaData = firmwareVersionMetaDataDao.get()
        val firmwareFilename = when (deviceType) {
            DeviceType.Dongle -> firmwareMetaData.dongleFirmwareFilename
            DeviceType.Rcu -> firmwareMetaData.rcuFirmwareFilename
        } ?: return null
        return File(getFirmwareFolder(), firmwareFilename)
    }

    /**
     * Table-driven, MSB-first CRC with start value 0 and no final XOR, so empty input returns 0.
     * For each byte, the index is the register's high byte XOR the input byte, and the new
     * register is that table entry XOR the register shifted left 8, cut to 16 bits.
     */
    private fun crc16Array(inputs: UByteArray): UShort {
        var shiftRegister = 0u.toUShort()
        inputs.forEach { input ->
            val bigEndianInput = (input.toUInt() shl 8).toUShort()
            val index = (bigEndianInput xor shiftRegister).toUInt().shr(8)
            shiftRegister = (crc16Table[index.toInt()] xor (shiftRegister.toUInt() shl 8).toUShort())
        }
        return shiftRegister
    }

    // CRC-16 of a single byte, used to build the lookup table
    private fun crc16(input: UByte, polynomial: UShort): UShort {
        // The byte starts in the high 8 bits. In each of the 8 rounds the register shifts left and
        // is XORed with the polynomial when the bit shifted out was 1.
        var shiftRegister = (input.toUInt() shl 8).toUShort()
        repeat(8) {
            val mostSignificantBitSet = (shiftRegister and 0x8000u) != 0.toUShort()
            shiftRegister = (shiftRegister.toUInt() shl 1).toUShort()
            if (mostSignificantBitSet) {
                shiftRegister = shiftRegister xor polynomial
            }
        }
        return shiftRegister
    }
}
