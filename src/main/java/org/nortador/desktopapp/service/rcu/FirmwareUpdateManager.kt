package org.nortador.desktopapp.service.rcu

import java.io.File
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation

/**
 * Compares the firmware published for the dongle and the remote with what is attached, and writes
 * the downloaded images to the devices.
 */
interface FirmwareUpdateManager {
    /**
     * Where downloaded firmware images are kept; made on first use.
     */
    val firmwareFolder: File

    suspend fun getAttachedDeviceVersion(deviceType: DeviceType): DeviceSpecs?
    suspend fun isDeviceUpdateRequired(deviceType: DeviceType, hardwareVersion: String, firmwareVersion: String): Boolean

    /**
     * Writes the stored firmware to each device that needs it; false when any write failed.
     */
    suspend fun updateDevicesFirmware(): Boolean
}

internal sealed interface PrepareDeviceUpdateResult {
    data object NotRequired : PrepareDeviceUpdateResult
    data object Failed : PrepareDeviceUpdateResult
    data class Succeeded(val updateInformation: USBRemoteUpdateInformation) : PrepareDeviceUpdateResult
}

/**
 * Firmware commands: the start command takes the image's CRC after it, the end command closes the
 * transfer. The dongle answers both with its OTA reports.
 */
internal fun startCommand(deviceType: DeviceType): String = when (deviceType) {
    DeviceType.Dongle -> "OTAcmd"
    DeviceType.Rcu -> "RCUOTAcmd"
}

internal fun endCommand(deviceType: DeviceType): String = when (deviceType) {
    DeviceType.Dongle -> "OTAENDcmd"
    DeviceType.Rcu -> "RCUOTAENDcmd"
}

/**
 * CRC-16 with polynomial 0x1021 and initial value 0 (XMODEM), as the devices check their images.
 */
internal object Crc16 {
    private val table = (0..255).map { input ->
        var shiftRegister = input shl 8
        repeat(8) {
            shiftRegister = if (shiftRegister and 0x8000 != 0) (shiftRegister shl 1) xor 0x1021 else shiftRegister shl 1
        }
        shiftRegister and 0xFFFF
    }

    fun of(bytes: ByteArray): Int = bytes.fold(0) { crc, byte ->
        (table[((crc shr 8) xor (byte.toInt() and 0xFF)) and 0xFF] xor (crc shl 8)) and 0xFFFF
    }

    /**
     * Upper-case hexadecimal without leading zeros.
     */
    fun printable(bytes: ByteArray): String = of(bytes).toString(16).uppercase()
}
