package org.nortador.desktopapp.coresdk.usb.impl

import java.util.concurrent.atomic.AtomicReference
import mu.KotlinLogging
import net.codecrete.usb.UsbDevice
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl.DeviceStaticState
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

/**
 * toHexString and HexFormat are experimental stdlib API and need this opt-in.
 */
@OptIn(ExperimentalStdlibApi::class)
class USBRemoteInfoProviderImpl(private val usbProvider: USBProviderImpl) : USBRemoteInfoProvider, USBStaticRemoteInfoProvider {
    private val logger = KotlinLogging.logger { }
    /**
     * Cache of specs and MACs; the plain getters below read it without any USB I/O and return null
     * until an update has filled a field.
     */
    private val deviceStaticState: AtomicReference<DeviceStaticState> = AtomicReference(DeviceStaticState())

    override fun dongleSpecs(): DeviceSpecs? = deviceStaticState.get().dongleSpecs
    override fun remoteSpecs(): DeviceSpecs? = deviceStaticState.get().remoteSpecs
    override fun dongleMacAddress(): String? = deviceStaticState.get().dongleMac
    override fun remoteMacAddress(): String? = deviceStaticState.get().remoteMac

    override suspend fun getDongleSpecs(): DeviceSpecs? {
        // Get cached dongle specs if they are available, otherwise get them from the device (without fetching MAC addresses)
        deviceStaticState.get().dongleSpecs?.let { return it }
        // A partial update fetches only specs, never querying the MAC addresses.
        updateDeviceStaticState(false)
        return deviceStaticState.get().dongleSpecs
    }

    override suspend fun getRemoteSpecs(): DeviceSpecs? {
        // Check if the remote specs are already available, and if data is incomplete fetch missing pieces
        deviceStaticState.get().remoteSpecs?.let { return it }
        updateDeviceStaticState(false)
        return deviceStaticState.get().remoteSpecs
    }

    override suspend fun getDongleMacAddress(): String? {
        // Check if all required data (dongle MAC address) is already available, and if data is incomplete fetch missing pieces
        deviceStaticState.get().dongleMac?.let { return it }
        // A full update also fetches any specs still missing, alongside the MACs.
        updateDeviceStaticState(true)
        return deviceStaticState.get().dongleMac
    }

    override suspend fun getRemoteMacAddress(): String? {
        // Check if all required data (remote MAC address) is already available, and if data is incomplete fetch missing pieces
        deviceStaticState.get().remoteMac?.let { return it }
        updateDeviceStaticState(true)
        return deviceStaticState.get().remoteMac
    }

    override suspend fun getRemoteBatteryLevel(): Int? {
        logger.info { "Getting remote battery level..." }
        val getRemoteBatteryLevelOperation: (UsbDevice) -> Int? = { device ->
            device.transferOut(5, "RCUBLcmd".toByteArray())
            val data = try { device.transferIn(4, 3000) } catch (e: Throwable) { ByteArray(0) }
            // Return the parsed battery level if the message is valid
            if (isValidMessage(data, messageLength = 6, operation = 0xd3, payloadLength = 1)) data[4].toPositiveInt()
            else null.also { logger.error { "Invalid data or timeout while receiving from remote when trying to get battery level." } }
        }
        // batteryLevel is null whenever the operation returned null, so only a valid reading is
        // logged.
        val batteryLevel = usbProvider.executeOperation(operationName = "getRemoteBatteryLevel", operation = getRemoteBatteryLevelOperation)
        if (batteryLevel != null) {
            logger.info { "remote battery level $batteryLevel" }
        }
        return batteryLevel
    }

    private fun getDongleSpecsOperation() : (UsbDevice) -> DeviceSpecs? = { device ->
        logger.info { "Getting dongle specs..." }
        device.transferOut(5, "VERcmd".toByteArray())
        val data = try { device.transferIn(4, 1000) } catch (e: Throwable) { ByteArray(0) }
        if (isValidMessage(data, messageLength = 8, operation = 0xf1, payloadLength = 3)) {
            val firmwareVersion = data[4].toPositiveInt().toString()
            // Payload bytes 1 and 2 form the hardware version (2 and 1 give "2.1"); byte 0 alone
            // is the firmware version.
            val hardwareVersion = "${data[5].toPositiveInt()}.${data[6].toPositiveInt()}"
            DeviceSpecs(HardwareVersion(hardwareVersion), FirmwareVersion(firmwareVersion), null)
        } else {
            null.also { logger.error { "Invalid data or timeout while receiving from usb device" } }
        }
    }

    private fun getRemoteSpecsOperation() : (UsbDevice) -> DeviceSpecs? {
        val getFirmwareVersionOperation: (UsbDevice) -> String? = { device ->
            logger.info { "Getting remote specs..." }
            device.transferOut(5, "RCUFWVERcmd".toByteArray())
            val data = try { device.transferIn(4, 2500) } catch (e: Throwable) { ByteArray(0) }
            // Return the firmware version if the data and message are valid
            if (isValidMessage(data, messageLength = 9, operation = 0xd1, payloadLength = 4)) {
                "${data[4].toPositiveInt()}.${data[5].toPositiveInt()}.${data[6].toPositiveInt()}.${data[7].toPositiveInt()}"
            } else {
                null.also { logger.error { "Invalid data or timeout while receiving from remote when trying to get firmware version." } }
            }
        }

        val getHardwareVersionOperation: (UsbDevice) -> String? = { device ->
            device.transferOut(5, "RCUHWVERcmd".toByteArray())
            val data = try { device.transferIn(4, 2500) } catch (e: Throwable) { ByteArray(0) }
            // Return the hardware version, considering both cases where the message contains or does not contain a termination byte
            if (isValidMessage(data, messageLength = 7, operation = 0xd2, payloadLength = 2, false) || isValidMessage(data, messageLength = 6, operation = 0xd2, payloadLength = 2, true)) {
                "${data[4].toPositiveInt()}.${data[5].toPositiveInt()}"
            } else {
                null.also { logger.error { "Invalid data or timeout while receiving from remote when trying to get hardware version." } }
            }
        }

        // Both queries always run, and specs are built only when both succeed; one failure leaves
        // remoteSpecs null and open to a retry.
        return { device ->
            val firmwareVersion = getFirmwareVersionOperation(device)
            val hardwareVersion = getHardwareVersionOperation(device)
            if (firmwareVersion != null && hardwareVersion != null) {
                logger.info { "Remote specs $hardwareVersion - $firmwareVersion" }
                DeviceSpecs(HardwareVersion(hardwareVersion), FirmwareVersion(firmwareVersion), null)
            } else {
                // If the data is invalid, return null
                null
            }
        }
    }

    private fun getElementMacAddress(command: String, operation: Int, element: String, timeout: Int): (UsbDevice) -> String? {
        return { device ->
            logger.info { "Getting $element MAC address..." }
            // Send the MAC address command to the device
            device.transferOut(5, command.toByteArray())
            // Try to receive data from the device with the given timeout
            val data = try {
                device.transferIn(4, timeout)
            } catch (e: Throwable) {
                // If an exception occurs during data reception, return an empty byte array
                ByteArray(0)
            }
            // Return the MAC address if the message is valid
            if (isValidMessage(data, messageLength = 11, operation = operation, payloadLength = 6)) {
                "${data[4].toHexString(HexFormat.UpperCase)}:${data[5].toHexString(HexFormat.UpperCase)}:${data[6].toHexString(HexFormat.UpperCase)}:${data[7].toHexString(HexFormat.UpperCase)}:${data[8].toHexString(HexFormat.UpperCase)}:${data[9].toHexString(HexFormat.UpperCase)}"
            } else {
                null.also { logger.error { "Invalid data or timeout while receiving from $element when trying to get MAC address." } }
            }
        }
    }

    /**
     * Frames are laid out as 0x5a 0x5a, operation code, payload length, payload from index 4, then
     * 0x99 at messageLength - 1, so messageLength is payload + 5 (a 1-byte payload gives 6).
     * Longer data passes, and an empty array from a failed read fails the size check.
     */
    private fun isValidMessage(data: ByteArray, messageLength: Int, operation: Int, payloadLength: Int, skipTerminationByte: Boolean = false): Boolean {
        // Checks are short-circuited so that short data is rejected before any byte is read
        // Check if the received data is valid in terms of length
        return data.size >= messageLength &&
                // Check if the start byte is correct
                data[0].toPositiveInt() == 0x5a &&
                // Check if the second start byte is correct
                data[1].toPositiveInt() == 0x5a &&
                // Check if the operation code is correct
                data[2].toPositiveInt() == operation &&
                // Check if the payload length is correct
                data[3].toPositiveInt() == payloadLength &&
                // Check if the termination byte is correct
                (skipTerminationByte || data[messageLength - 1].toPositiveInt() == 0x99)
    }


    /**
     * The dongle reply gets a 300 ms timeout; the remote MAC below waits 2000 ms.
     */
    private fun getDongleMacAddressInternal() : (UsbDevice) -> String? = getElementMacAddress(command = "MACcmd", operation = 0xf2, element = "dongle", timeout = 300)

    private fun getRemoteMacAddressInternal() : (UsbDevice) -> String? = getElementMacAddress(command = "RCUMACcmd", operation = 0xd6, element = "remote", timeout = 2000)

    internal suspend fun updateDeviceStaticState(fullUpdate: Boolean): Boolean {
        val currentDeviceStaticState = deviceStaticState.get()

        // Check if all required data is already available
        if (isDeviceStaticStateComplete(currentDeviceStaticState, fullUpdate)) return true

        // Fetch missing data only for the fields that are null; the others use operations that return null
        val deviceSpecsOperation = if (currentDeviceStaticState.dongleSpecs == null) getDongleSpecsOperation() else { { _: UsbDevice -> null } }
        // Fields that are already cached get a placeholder returning null, so the `?:` below keeps
        // the cached value instead of refetching it.
        val remoteSpecsOperation = if (currentDeviceStaticState.remoteSpecs == null) getRemoteSpecsOperation() else { { _: UsbDevice -> null } }
        val dongleMacOperation = if (currentDeviceStaticState.dongleMac == null && fullUpdate) getDongleMacAddressInternal() else { { _: UsbDevice -> null } }
        val remoteMacOperation = if (currentDeviceStaticState.remoteMac == null && fullUpdate) getRemoteMacAddressInternal() else { { _: UsbDevice -> null } }

        // Results are destructured by position, so the four operations must be passed in the same
        // order as these names.
        val (newDongleSpecs, newRemoteSpecs, newDongleMac, newRemoteMac) = usbProvider.executeOperations("updateDeviceStaticState", deviceSpecsOperation, remoteSpecsOperation, dongleMacOperation, remoteMacOperation)

        // Update or keep existing values
        currentDeviceStaticState.dongleSpecs = newDongleSpecs ?: currentDeviceStaticState.dongleSpecs
        currentDeviceStaticState.remoteSpecs = newRemoteSpecs ?: currentDeviceStaticState.remoteSpecs
        // MACs are stored only on a full update, where their real operations were chosen;
        // otherwise their placeholders returned null anyway.
        if (fullUpdate) {
            currentDeviceStaticState.dongleMac = newDongleMac ?: currentDeviceStaticState.dongleMac
            currentDeviceStaticState.remoteMac = newRemoteMac ?: currentDeviceStaticState.remoteMac
        }
        return isDeviceStaticStateComplete(currentDeviceStaticState, fullUpdate)
    }

    private fun isDeviceStaticStateComplete(currentDeviceStaticState: DeviceStaticState, fullUpdate: Boolean): Boolean {
        return if (fullUpdate) {
            // For full update, check that the dongle specs, dongle MAC, remote specs and remote MAC are available
            currentDeviceStaticState.dongleSpecs != null &&
                    currentDeviceStaticState.dongleMac != null &&
                    currentDeviceStaticState.remoteSpecs != null &&
                    currentDeviceStaticState.remoteMac != null
        } else {
            // For partial update, check that the dongle and remote specs are available
            currentDeviceStaticState.dongleSpecs != null &&
                    currentDeviceStaticState.remoteSpecs != null
        }
    }

    /**
     * Replacing the whole object makes every field null again, so the next get* call queries the
     * device.
     */
    internal fun resetDeviceStaticState() {
        // Resets the static information about the devices, the actual connection and other dynamic state remains unaffected
        deviceStaticState.set(DeviceStaticState())
    }
}
