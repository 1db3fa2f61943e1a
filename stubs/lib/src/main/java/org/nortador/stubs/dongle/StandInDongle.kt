/*
 * Stand-in for the USB dongle and its paired remote, devices these machines lack.
 * It sits behind the interfaces the program's own USB and HID code talks to:
 * - StandInUsbDevice is a net.codecrete.usb.UsbDevice: commands written to endpoint 5 are
 *   answered on endpoint 4 in the dongle's framing (0x5A 0x5A, opcode, length, payload, 0x99):
 *   VERcmd, RCUFWVERcmd, RCUHWVERcmd, MACcmd, RCUMACcmd, RCUBLcmd; BuzzONcmd and noop are counted;
 *   a firmware write (start command + CRC, 64-byte chunks, end command) is kept and answered with
 *   the OTA success reports.
 * - StandInHidDevice is an org.hid4java.HidDevice whose reads return the vendor key reports
 *   pressed on it, and fail once it is unplugged.
 * Nothing is canned beyond the device's own identity and versions, which the constructor takes.
 */
package org.nortador.stubs.dongle

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.codecrete.usb.UsbControlTransfer
import net.codecrete.usb.UsbDevice
import net.codecrete.usb.UsbDirection
import net.codecrete.usb.UsbEndpoint
import net.codecrete.usb.UsbException
import net.codecrete.usb.UsbInterface
import net.codecrete.usb.Version
import com.sun.jna.WString
import org.hid4java.HidDevice
import org.hid4java.HidServicesSpecification
import org.hid4java.jna.HidDeviceInfoStructure

class StandInUsbDevice(
    private val vendorId: Int,
    private val productId: Int,
    private val serialNumber: String,
    var dongleFirmware: Int = 3,
    var dongleHardware: Pair<Int, Int> = 1 to 2,
    var remoteFirmware: List<Int> = listOf(1, 0, 4, 2),
    var remoteHardware: Pair<Int, Int> = 2 to 1,
    var dongleMac: ByteArray = byteArrayOf(0x0C, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E),
    var remoteMac: ByteArray = byteArrayOf(0x0C, 0x1A, 0x2B, 0x3C, 0x4D, 0x6F),
    var batteryLevel: Int = 87,
    /**
     * False while the remote is out of reach: remote commands then go unanswered.
     */
    var remotePaired: Boolean = true,
) : UsbDevice {
    private val replies = LinkedBlockingQueue<ByteArray>()
    private var opened = false
    private val claimed = mutableSetOf<Int>()
    private var firmwareImage: ByteArrayOutputStream? = null
    private var firmwareTarget: String? = null

    var buzzCount = 0
        private set
    var noopCount = 0
        private set

    /**
     * Commands in the order they were written, firmware chunks left out.
     */
    val commands = mutableListOf<String>()

    /**
     * The last firmware written: start command (with the CRC) and the image.
     */
    var lastFirmware: Pair<String, ByteArray>? = null
        private set

    private fun frame(opCode: Int, vararg payload: Int): ByteArray =
        (listOf(0x5A, 0x5A, opCode, payload.size) + payload.toList() + 0x99).map { it.toByte() }.toByteArray()

    override fun transferOut(endpointNumber: Int, data: ByteArray) {
        check(opened) { "Device not open" }
        check(endpointNumber == 5 && 4 in claimed) { "Endpoint $endpointNumber is not claimed" }
        firmwareImage?.let { image ->
            val text = String(data)
            if (text == "OTAENDcmd" || text == "RCUOTAENDcmd") {
                commands += text
                lastFirmware = firmwareTarget!! to image.toByteArray()
                firmwareImage = null
                if (text == "OTAENDcmd") replies += "OTA".toByteArray() + 0x11
                else listOf(byteArrayOf(0x11), byteArrayOf(0x44), "RES".toByteArray() + 0x66)
                    .forEach { replies += "OTARCU".toByteArray() + it }
            } else image.write(data)
            return
        }
        val command = String(data)
        commands += command
        when {
            command.startsWith("OTAcmd") || command.startsWith("RCUOTAcmd") -> {
                firmwareTarget = command
                firmwareImage = ByteArrayOutputStream()
            }
            command == "BuzzONcmd" -> buzzCount++
            command == "noop" -> noopCount++
            command == "VERcmd" -> replies += frame(0xF1, dongleFirmware, dongleHardware.first, dongleHardware.second)
            command == "MACcmd" -> replies += frame(0xF2, *dongleMac.map { it.toInt() and 0xFF }.toIntArray())
            !remotePaired -> Unit
            command == "RCUFWVERcmd" -> replies += frame(0xD1, *remoteFirmware.toIntArray())
            command == "RCUHWVERcmd" -> replies += frame(0xD2, remoteHardware.first, remoteHardware.second)
            command == "RCUMACcmd" -> replies += frame(0xD6, *remoteMac.map { it.toInt() and 0xFF }.toIntArray())
            command == "RCUBLcmd" -> replies += frame(0xD3, batteryLevel)
        }
    }

    override fun transferIn(endpointNumber: Int, timeout: Int): ByteArray {
        check(opened) { "Device not open" }
        return replies.poll(minOf(timeout.toLong(), 200L), TimeUnit.MILLISECONDS)
            ?: throw UsbException("Transfer timed out")
    }

    override fun transferIn(endpointNumber: Int): ByteArray = transferIn(endpointNumber, 0)
    override fun transferOut(endpointNumber: Int, data: ByteArray, offset: Int, length: Int, timeout: Int) =
        transferOut(endpointNumber, data.copyOfRange(offset, offset + length))
    override fun transferOut(endpointNumber: Int, data: ByteArray, timeout: Int) = transferOut(endpointNumber, data)

    override fun open() {
        check(!opened) { "Device already open" }
        opened = true
    }
    override fun isOpened(): Boolean = opened
    override fun isConnected(): Boolean = true
    override fun close() {
        opened = false
        claimed.clear()
    }
    override fun claimInterface(interfaceNumber: Int) {
        check(opened) { "Device not open" }
        claimed += interfaceNumber
    }
    override fun releaseInterface(interfaceNumber: Int) {
        claimed -= interfaceNumber
    }

    override fun getVendorId(): Int = vendorId
    override fun getProductId(): Int = productId
    override fun getSerialNumber(): String = serialNumber
    override fun getProduct(): String = "Nortador dongle (stand-in)"
    override fun getManufacturer(): String = "Nortador"
    override fun getClassCode(): Int = 0
    override fun getSubclassCode(): Int = 0
    override fun getProtocolCode(): Int = 0
    override fun getUsbVersion(): Version = throw UnsupportedOperationException()
    override fun getDeviceVersion(): Version = throw UnsupportedOperationException()
    override fun detachStandardDrivers() = Unit
    override fun attachStandardDrivers() = Unit
    override fun getInterfaces(): List<UsbInterface> = emptyList()
    override fun getInterface(interfaceNumber: Int): UsbInterface = throw UnsupportedOperationException()
    override fun getEndpoint(direction: UsbDirection, endpointNumber: Int): UsbEndpoint = throw UnsupportedOperationException()
    override fun selectAlternateSetting(interfaceNumber: Int, alternateNumber: Int) = Unit
    override fun controlTransferIn(setup: UsbControlTransfer, length: Int): ByteArray = throw UnsupportedOperationException()
    override fun controlTransferOut(setup: UsbControlTransfer, data: ByteArray?) = throw UnsupportedOperationException()
    override fun openOutputStream(endpointNumber: Int, bufferSize: Int): OutputStream = throw UnsupportedOperationException()
    override fun openInputStream(endpointNumber: Int, bufferSize: Int): InputStream = throw UnsupportedOperationException()
    override fun abortTransfers(direction: UsbDirection, endpointNumber: Int) = Unit
    override fun clearHalt(direction: UsbDirection, endpointNumber: Int) = Unit
    override fun getDeviceDescriptor(): ByteArray = ByteArray(0)
    override fun getConfigurationDescriptor(): ByteArray = ByteArray(0)
}

class StandInHidDevice private constructor(info: HidDeviceInfoStructure) :
    HidDevice(info, null, HidServicesSpecification()) {

    constructor(vendorId: Int, productId: Int, interfaceNumber: Int, serialNumber: String) : this(
        HidDeviceInfoStructure().apply {
            path = "stand-in:$serialNumber:$interfaceNumber"
            vendor_id = vendorId.toShort()
            product_id = productId.toShort()
            interface_number = interfaceNumber
            serial_number = WString(serialNumber)
        }
    )

    private val reports = LinkedBlockingQueue<ByteArray>()
    @Volatile private var plugged = true
    @Volatile private var opened = false

    /**
     * Queues a report as the remote would send it: report id 0x05 and four key bytes.
     */
    fun press(report: ByteArray) {
        reports += report
    }

    fun unplug() {
        plugged = false
    }

    override fun open(): Boolean = plugged.also { opened = it }
    override fun isOpen(): Boolean = opened
    override fun isClosed(): Boolean = !opened
    override fun close() {
        opened = false
    }

    override fun read(data: ByteArray, timeoutMillis: Int): Int {
        if (!plugged || !opened) return -1
        val report = reports.poll(timeoutMillis.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        report.copyInto(data, 0, 0, minOf(report.size, data.size))
        return minOf(report.size, data.size)
    }

    override fun getLastErrorMessage(): String = if (plugged) "" else "Device unplugged"
}
