/*
 * Connects the hid4java library to peer tracking. register builds HID services with auto start
 * off, subscribes this object as listener, attaches the first Nortador device already plugged in,
 * and only then starts the services. After that, attach and detach events for devices whose vendor
 * and product id pair is in the registry call PeerIdProvider to attach a peer by serial number or
 * to detach it. During each such call, the stored device id is placed in the logging MDC. Every
 * other USBProvider operation throws UnsupportedOperationException, and failure and data events
 * are ignored.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.io.File

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import mu.KLogger
import mu.KotlinLogging

import net.codecrete.usb.UsbDevice

import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServices
import org.hid4java.HidServicesListener
import org.hid4java.HidServicesSpecification
import org.hid4java.event.HidServicesEvent
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.slf4j.MDC

/**
 * Serves both as the USBProvider and as its own HidServicesListener, so device events arrive on
 * the override methods below.
 */
class HIDProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val config: StageConfig,
    private val deviceDataDao: DeviceDataDao,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry
) : USBProvider, HidServicesListener {

    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Assigned only in register, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hidServices: HidServices
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent> = MutableSharedFlow()

    override suspend fun register(): Boolean {
        // runCatching turns any exception during setup into false, after logging it and counting a
        // registration error metric.
        return runCatching {
            // Configure and start the HID Services
            val hidServicesSpecification = HidServicesSpecification()
            // With auto start off, nothing runs until start() on the last line, after the listener
            // is added and present devices are handled.
            hidServicesSpecification.isAutoStart = false
            hidServices = HidManager.getHidServices(hidServicesSpecification)
            hidServices.addHidServicesListener(this)
            // Handles a Nortador device already plugged in at startup.
            handleHidDevicesWhenStarting()
            hidServices.start()
        }.onFailure {
            logger.error("Unable to register HID library", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_HID_REGISTRATION)
        }.isSuccess
    }

    /**
     * This stub and the ones below throw UnsupportedOperationException, which the interface allows
     * for unsupported calls.
     */
    override fun buzzRemote() {
        throw UnsupportedOperationException("buzzRemote not supported")
    }

    override suspend fun verifyRemote(): RemoteStatus {
        throw UnsupportedOperationException("verifyRemote not supported")
    }

    override suspend fun getDongleSpecs(): DeviceSpecs {
        throw UnsupportedOperationException("get dongle specs not supported")
    }

    override suspend fun getRemoteSpecs(): DeviceSpecs {
        throw UnsupportedOperationException("get remote specs not supported")
    }

    override suspend fun getDongleMacAddress(): String {
        throw UnsupportedOperationException("get dongle mac address not supported")
    }

    override suspend fun getRemoteMacAddress(): String {
        throw UnsupportedOperationException("get remote mac address not supported")
    }

    override suspend fun getRemoteBatteryLevel(): Int {
        throw UnsupportedOperationException("get remote battery level not supported")
    }

    override fun getAttachedDongle(): UsbDevice? {
        throw UnsupportedOperationException("get attached dongle not supported")
    }

    override suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean {
        throw UnsupportedOperationException("get is dongle installed not supported")
    }

    override suspend fun writeDeviceFirmware(
        deviceType: DeviceType,
        startUpdateCommand: String,
        firmwareFile: File,
        endCommand: String
    ): Deferred<Boolean> {
        throw UnsupportedOperationException("writeDeviceFirmware not supported")
    }

    override fun hidDeviceAttached(event: HidServicesEvent) {
        val hidDevice = event.hidDevice

        if (isNortadorDescriptor(hidDevice)) {
            // Pairs the MDC key with the stored device id. When that id is null, the attach runs
            // without the key.
            val mdc = deviceIdMDCKey to deviceDataDao.get().deviceId

            if (mdc.second == null) {
                attachDevice(event.hidDevice)
            } else {
                // The value is saved because closing putCloseable removes the key. The finally
                // block restores it: with an outer value A and a stored id B, attach logs carry B
                // and A is back afterwards, but with no outer value the key ends up absent.
                val previousValue: String? = MDC.get(mdc.first)

                try {
                    MDC.putCloseable(mdc.first, mdc.second).use {
                        attachDevice(event.hidDevice)
                    }
                } finally {
                    if (previousValue != null) {
                        MDC.put(mdc.first, previousValue)
                    }
                }
            }
        }
    }

    /**
     * Follows the same MDC handling as hidDeviceAttached, but calls detach, which takes no serial
     * number.
     */
    override fun hidDeviceDetached(event: HidServicesEvent) {
        val hidDevice = event.hidDevice

        // Detach does not check which device left. Removing any Nortador device detaches the current
        // peer.
        if (isNortadorDescriptor(hidDevice)) {
            val mdc = deviceIdMDCKey to deviceDataDao.get().deviceId

            if (mdc.second == null) {
                detachDevice()
            } else {
                val previousValue: String? = MDC.get(mdc.first)

                try {
                    MDC.putCloseable(mdc.first, mdc.second).use {
                        detachDevice()
                    }
                } finally {
                    if (previousValue != null) {
                        MDC.put(mdc.first, previousValue)
                    }
                }
            }
        }
    }

    /**
     * Failure and incoming data events are ignored.
     */
    override fun hidFailure(event: HidServicesEvent?) = Unit
    override fun hidDataReceived(event: HidServicesEvent?) = Unit

    /**
     * Reads the hidServices assigned in register, so it must run after that assignment. If no
     * attached device matches, nothing is attached.
     */
    private fun handleHidDevicesWhenStarting() {
        val attachedHidDevices = hidServices.attachedHidDevices

        // Only the first match in attachedHidDevices order is attached. Any further Nortador
        // devices are left alone.
        val device = attachedHidDevices.firstOrNull { isNortadorDescriptor(it) }
        device?.run {
            attachDevice(device)
        }
    }

    /**
     * A device counts as Nortador by its vendor and product id pair in the registry.
     */
    private fun isNortadorDescriptor(device: HidDevice) =
        nortadorDeviceRegistry.isNortadorDevice(device.vendorId, device.productId)

    private fun attachDevice(device: HidDevice) {
        logger.info { "Found paired device. Attaching: ${device.serialNumber}" }
        // The device serial number is handed to the peer provider for the new peer. A later detach
        // clears it no matter which serial was attached.
        peerIdProvider.attachNewPeer(device.serialNumber)
    }

    private fun detachDevice() {
        logger.info { "Not found paired device. Detaching..." }
        peerIdProvider.detachPeer()
    }
}
