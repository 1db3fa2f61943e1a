/*
 * Connects hid4java's HID service to the peer id provider, so that plugging or unplugging a
 * recognised device starts or ends a peer. register() builds the service without starting it, adds
 * this object as listener, attaches a matching device that is already plugged in, and only then
 * starts the service. After that, attach and detach callbacks check vendor and product id through
 * the registry and forward to attachNewPeer or detachPeer inside a logging context holding the
 * stored device id. Every other USBProvider operation throws UnsupportedOperationException.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import mu.KotlinLogging
import mu.withLoggingContext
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

/**
 * Bridges hid4java device events to the peer provider; only devices the registry recognises as
 * Nortador devices are acted on.
 */
class HIDProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val config: StageConfig,
    private val deviceDataDao: DeviceDataDao,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry,
) : USBProvider, HidServicesListener {

    private val logger = KotlinLogging.logger {}

    /**
     * Assigned only in register(); reading it before register() runs throws
     * UninitializedPropertyAccessException, which handleHidDevicesWhenStarting relies on being
     * assigned first.
     */
    private lateinit var hidServices: HidServices

    /**
     * Exposed only as a read-only SharedFlow, so nothing in this class emits on it.
     */
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent> = MutableSharedFlow()

    /**
     * Any exception from building, subscribing, scanning or starting is logged and counted as a
     * metric, and the caller gets false instead of an exception.
     */
    override suspend fun register(): Boolean =
        runCatching {
            val hidServicesSpecification = HidServicesSpecification()
            // With auto start off, the listener is added and present devices are handled before
            // start() runs.
            hidServicesSpecification.isAutoStart = false
            hidServices = HidManager.getHidServices(hidServicesSpecification)
            hidServices.addHidServicesListener(this)
            handleHidDevicesWhenStarting()
            hidServices.start()
        }.onFailure {
            logger.error("Unable to register HID library", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_HID_REGISTRATION)
        }.isSuccess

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
        endCommand: String,
    ): Deferred<Boolean> {
        throw UnsupportedOperationException("writeDeviceFirmware not supported")
    }

    /**
     * Raw HID data and failure events are ignored; only attach and detach matter here.
     */
    override fun hidDataReceived(event: HidServicesEvent?) {}

    override fun hidFailure(event: HidServicesEvent?) {}

    override fun hidDeviceAttached(event: HidServicesEvent) {
        if (isNortadorDescriptor(event.hidDevice)) {
            // Called from the hid4java library thread, so put the device id into the logging context here
            withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                attachDevice(event.hidDevice)
            }
        }
    }

    /**
     * No serial number is compared, so detaching any Nortador device detaches the current peer.
     */
    override fun hidDeviceDetached(event: HidServicesEvent) {
        if (isNortadorDescriptor(event.hidDevice)) {
            // The device id is read from storage on each event, so it reflects the current stored
            // value.
            withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                detachDevice()
            }
        }
    }

    private fun handleHidDevicesWhenStarting() {
        // Only the first matching device is attached; other Nortador devices present at startup are
        // ignored.
        val device = hidServices.attachedHidDevices.firstOrNull { isNortadorDescriptor(it) }
        // The device's serial number becomes the new peer id, just as in the attach callback.
        device?.let { attachDevice(device) }
    }

    private fun isNortadorDescriptor(device: HidDevice): Boolean {
        // The registry decides the match from vendor id and product id alone.
        return nortadorDeviceRegistry.isNortadorDevice(device.vendorId, device.productId)
    }

    private fun attachDevice(device: HidDevice) {
        logger.info { "Nortador HID device attached: $device" }
        // attachDevice is shared by the startup scan and hidDeviceAttached, so both paths register
        // the peer the same way.
        peerIdProvider.attachNewPeer(device.serialNumber)
    }

    private fun detachDevice() {
        logger.info { "Nortador HID device detached" }
        peerIdProvider.detachPeer()
    }
}
