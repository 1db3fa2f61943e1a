/*
 * Caches fixed facts about a USB dongle and its paired remote (specs and MAC address for each) and
 * fetches them over USB on demand. Each query is a lambda over a UsbDevice that writes a command
 * to endpoint 5, reads the reply from endpoint 4 within the operation's timeout, and keeps the
 * matching parsed result. usbProvider runs these lambdas. The suspend getters return a cached
 * value or first call updateDeviceStaticState, which queries only missing fields and merges the
 * replies into the shared state; the plain getters only read the cache.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.util.concurrent.atomic.AtomicReference
import mu.KLogger
import mu.KotlinLogging
import net.codecrete.usb.UsbDevice
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.UsbOperation
import org.nortador.desktopapp.coresdk.usb.UsbOperationResult
import org.nortador.desktopapp.coresdk.usb.UsbResponseParser
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.FirmwareVersion
import org.nortador.desktopapp.service.rcu.HardwareVersion

class USBRemoteInfoProviderImpl internal constructor(
    private val usbProvider: USBProviderImpl,
    private val dataPlatformEvents: DataPlatformEvents,
    private val responseParser: UsbResponseParser = UsbResponseParser()
) : USBRemoteInfoProvider,
    USBStaticRemoteInfoProvider {

    private val logger: KLogger = KotlinLogging.logger { }

    /**
     * updateDeviceStaticState changes fields of the held object in place, and only
     * resetDeviceStaticState swaps in a new object.
     */
    private val deviceStaticState: AtomicReference<USBProviderImpl.DeviceStaticState> =
        AtomicReference(USBProviderImpl.DeviceStaticState())

    /**
     * A missing value here triggers a specs-only refresh (false), so no MAC queries are sent.
     */
    override suspend fun getDongleSpecs(): DeviceSpecs? =
        deviceStaticState.get().dongleSpecs ?: run {
            updateDeviceStaticState(false)
            deviceStaticState.get().dongleSpecs
        }

    override suspend fun getRemoteSpecs(): DeviceSpecs? =
        deviceStaticState.get().remoteSpecs ?: run {
            updateDeviceStaticState(false)
            deviceStaticState.get().remoteSpecs
        }

    /**
     * MAC lookups request a full update, which also fetches any missing specs alongside both
     * missing MAC addresses.
     */
    override suspend fun getDongleMacAddress(): String? =
        deviceStaticState.get().dongleMac ?: run {
            updateDeviceStaticState(true)
            deviceStaticState.get().dongleMac
        }

    override suspend fun getRemoteMacAddress(): String? =
        deviceStaticState.get().remoteMac ?: run {
            updateDeviceStaticState(true)
            deviceStaticState.get().remoteMac
        }

    /**
     * Not cached: each call sends a fresh battery query through usbProvider.executeOperation.
     */
    override suspend fun getRemoteBatteryLevel(): Int? {
        logger.info { "Getting remote battery level..." }

        val operation: UsbOperation = UsbOperation.BATTERY_LEVEL
        val getRemoteBatteryLevelOperation: (UsbDevice) -> Int? = { device ->
            // Commands go out on endpoint 5, responses come back on endpoint 4
            device.transferOut(5, operation.command.toByteArray())
            val data: ByteArray = try {
                // Only the read is guarded. A failed or timed-out read hands an empty array to the
                // parser in place of a reply, while transferOut sits outside the try.
                device.transferIn(4, operation.timeout)
            } catch (e: Throwable) {
                byteArrayOf()
            }
            val level: UsbOperationResult.BatteryLevel? = safeParse<UsbOperationResult.BatteryLevel>(data)
            if (level == null) logger.error { "Invalid data or timeout while receiving from remote when trying to get battery level." }

            level?.level
        }

        // The info log runs only for a non-null level; a null passes through unlogged here.
        return usbProvider.executeOperation(
            operationName = "getRemoteBatteryLevel",
            operation = getRemoteBatteryLevelOperation
        )
            ?.also {
                logger.info { "remote battery level $it" }
            }
    }

    /**
     * These non-suspend getters never touch the device; they return null until an update has
     * filled the field.
     */
    override fun dongleSpecs(): DeviceSpecs? = deviceStaticState.get().dongleSpecs

    override fun remoteSpecs(): DeviceSpecs? = deviceStaticState.get().remoteSpecs

    override fun dongleMacAddress(): String? = deviceStaticState.get().dongleMac

    override fun remoteMacAddress(): String? = deviceStaticState.get().remoteMac

    /**
     * A reply can hold several parsed results; only those of type T are kept and the last one
     * wins, so two DongleSpecs results give the second. Null when none is of type T.
     */
    private inline fun <reified T : UsbOperationResult> safeParse(data: ByteArray) =
        responseParser.parseMultiple(data).filterIsInstance<T>().lastOrNull()

    /**
     * Specs are reported to dataPlatformEvents only when parsing succeeded; a null result sends no
     * event.
     */
    private fun getDongleSpecsOperation(): (UsbDevice) -> DeviceSpecs? = { device: UsbDevice ->
        logger.info { "Getting dongle specs..." }

        val operation: UsbOperation = UsbOperation.DONGLE_SPECS
        device.transferOut(5, operation.command.toByteArray())
        val data = try {
            device.transferIn(4, operation.timeout)
        } catch (e: Throwable) {
            byteArrayOf()
        }
        val specs = safeParse<UsbOperationResult.DongleSpecs>(data)?.specs
        if (specs != null) {
            logger.info { "Dongle specs ${specs.hardwareVersion.version} - ${specs.firmwareVersion.version}" }

            dataPlatformEvents.dongleSpecs(specs)
        } else {
            logger.error { "Invalid data or timeout while receiving from usb device" }
        }

        specs
    }

    /**
     * Combines two single-command lambdas; both versions must arrive before a DeviceSpecs is
     * built.
     */
    private fun getRemoteSpecsOperation(): (UsbDevice) -> DeviceSpecs? {
        val fwOperation: UsbOperation = UsbOperation.REMOTE_FIRMWARE_VERSION
        val getFirmwareVersionOperation: (UsbDevice) -> String? = { device ->
            logger.info { "Getting remote specs..." }

            device.transferOut(5, fwOperation.command.toByteArray())
            val data = try {
                device.transferIn(4, fwOperation.timeout)
            } catch (e: Throwable) {
                byteArrayOf()
            }
            val version: String? = safeParse<UsbOperationResult.RemoteFirmwareVersion>(data)?.version
            if (version == null) logger.error { "Invalid data or timeout while receiving from remote when trying to get firmware version." }

            version
        }
        val hwOperation: UsbOperation = UsbOperation.REMOTE_HARDWARE_VERSION
        val getHardwareVersionOperation: (UsbDevice) -> String? = { device ->
            device.transferOut(5, hwOperation.command.toByteArray())
            val data = try {
                device.transferIn(4, hwOperation.timeout)
            } catch (e: Throwable) {
                byteArrayOf()
            }
            val version: String? = safeParse<UsbOperationResult.RemoteHardwareVersion>(data)?.version
            if (version == null) logger.error { "Invalid data or timeout while receiving from remote when trying to get hardware version." }

            version
        }

        return { device: UsbDevice ->
            val (fv: String?, hv: String?) = getFirmwareVersionOperation(device) to getHardwareVersionOperation(device)

            // If either version is missing, no partial specs are built and no event is sent.
            if (fv != null && hv != null) {
                logger.info { "Remote specs $hv - $fv" }
                val specs = DeviceSpecs(
                    hardwareVersion = HardwareVersion(hv),
                    firmwareVersion = FirmwareVersion(fv)
                )

                dataPlatformEvents.remoteSpecs(specs)

                specs
            } else {
                null
            }
        }
    }

    /**
     * Only builds the lambda; no USB traffic happens until usbProvider runs it.
     */
    private fun getDongleMacAddressInternal(): (UsbDevice) -> String? {
        val operation: UsbOperation = UsbOperation.DONGLE_MAC_ADDRESS
        return { device ->
            logger.info { "Getting dongle MAC address..." }

            device.transferOut(5, operation.command.toByteArray())
            val data: ByteArray = try {
                device.transferIn(4, operation.timeout)
            } catch (e: Throwable) {
                byteArrayOf()
            }
            val mac: String? = safeParse<UsbOperationResult.DongleMacAddress>(data)?.mac
            if (mac == null) logger.error { "Invalid data or timeout while receiving from dongle when trying to get MAC address." }

            mac
        }
    }

    private fun getRemoteMacAddressInternal(): (UsbDevice) -> String? {
        val operation: UsbOperation = UsbOperation.REMOTE_MAC_ADDRESS
        return { device ->
            logger.info { "Getting remote MAC address..." }

            device.transferOut(5, operation.command.toByteArray())
            val data: ByteArray = try {
                device.transferIn(4, operation.timeout)
            } catch (e: Throwable) {
                byteArrayOf()
            }
            val mac: String? = safeParse<UsbOperationResult.RemoteMacAddress>(data)?.mac
            if (mac == null) logger.error { "Invalid data or timeout while receiving from remote when trying to get MAC address." }

            mac
        }
    }

    /**
     * Returns whether every field required for this mode is present afterwards. Missing replies
     * give false rather than an exception.
     */
    internal suspend fun updateDeviceStaticState(fullUpdate: Boolean): Boolean {
        val deviceStaticState: USBProviderImpl.DeviceStaticState = this.deviceStaticState.get()
        // Nothing is sent when the cache already satisfies the mode, e.g. both specs known with
        // fullUpdate false.
        if (isDeviceStaticStateComplete(deviceStaticState, fullUpdate)) {
            return true
        }

        // Known fields get a no-op lambda returning null, so only missing ones cost a USB round
        // trip. MAC queries are skipped unless fullUpdate is true. Example: dongleSpecs cached,
        // remoteSpecs null, fullUpdate false leaves one real lambda (remote specs) and three
        // no-ops.
        val getDongleSpecs: (UsbDevice) -> DeviceSpecs? = if (deviceStaticState.dongleSpecs == null) getDongleSpecsOperation() else { _ -> null }
        val getRemoteSpecs: (UsbDevice) -> DeviceSpecs? = if (deviceStaticState.remoteSpecs == null) getRemoteSpecsOperation() else { _ -> null }
        val getDongleMac: (UsbDevice) -> String? = if (deviceStaticState.dongleMac == null && fullUpdate) getDongleMacAddressInternal() else { _ -> null }
        val getRemoteMac: (UsbDevice) -> String? = if (deviceStaticState.remoteMac == null && fullUpdate) getRemoteMacAddressInternal() else { _ -> null }

        // Results destructure in the order the lambdas were passed: dongle specs, remote specs,
        // dongle MAC, remote MAC.
        val (newDongleSpecs, newRemoteSpecs, newDongleMac, newRemoteMac) =
            usbProvider
                .executeOperations(
                    "updateDeviceStaticState",
                    getDongleSpecs,
                    getRemoteSpecs,
                    getDongleMac,
                    getRemoteMac
                )

        // The merge never erases: a null result keeps the cached value, so a failed query leaves
        // earlier data intact.
        deviceStaticState.also {
            it.dongleSpecs = newDongleSpecs ?: it.dongleSpecs
            it.remoteSpecs = newRemoteSpecs ?: it.remoteSpecs

            // In specs-only mode the MAC results are ignored.
            if (fullUpdate) {
                it.dongleMac = newDongleMac ?: it.dongleMac
                it.remoteMac = newRemoteMac ?: it.remoteMac
            }
        }

        // Rechecked on the merged state, so true means this call or an earlier one supplied every
        // needed field.
        return isDeviceStaticStateComplete(deviceStaticState, fullUpdate)
    }

    /**
     * Full mode needs all four fields; otherwise only the two specs count, so missing MACs don't
     * fail a specs-only update.
     */
    private fun isDeviceStaticStateComplete(
        deviceStaticState: USBProviderImpl.DeviceStaticState,
        fullUpdate: Boolean
    ): Boolean {
        return if (fullUpdate) {
            deviceStaticState.dongleSpecs != null && deviceStaticState.dongleMac != null &&
                    deviceStaticState.remoteSpecs != null && deviceStaticState.remoteMac != null
        } else {
            deviceStaticState.dongleSpecs != null && deviceStaticState.remoteSpecs != null
        }
    }

    /**
     * The fresh empty object makes the next suspend getter query the device again; objects
     * obtained earlier keep their old values.
     */
    internal fun resetDeviceStaticState() {
        this.deviceStaticState.set(USBProviderImpl.DeviceStaticState())
    }
}
