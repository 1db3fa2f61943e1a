/*
 * Turns hid4java attach and detach events into peer changes: when a device whose vendor and
 * product ids the registry accepts is plugged in, its serial number becomes the new peer, and when
 * one is removed, the current peer is detached. register() must run first. It builds HID services
 * with auto-start off, adds this object as listener, attaches any matching device already plugged
 * in, then starts the services. The remote, dongle and firmware members throw
 * UnsupportedOperationException.
 */
package org.nortador.desktopapp.coresdk.usb.impl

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
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Class to handle HID devices by implementing all the relevant HID listeners
 */
class HIDProviderImpl(
    private val peerIdProvider: PeerIdProvider,
    private val config: StageConfig,
    private val deviceDataDao: DeviceDataDao,
    private val nortadorDeviceRegistry: NortadorDeviceRegistry
) : USBProvider, HidServicesListener {
    private val logger = KotlinLogging.logger {}
    /**
     * Set only in register(); any read before that throws UninitializedPropertyAccessException, so
     * handleHidDevicesWhenStarting must follow the assignment.
     */
    private lateinit var hidServices: HidServices

    /**
     * A default MutableSharedFlow has no replay, so collectors miss anything emitted before they
     * subscribe.
     */
    override val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent> =
        MutableSharedFlow()

    override val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider
        get() = throw UnsupportedOperationException("USBStaticRemoteInfoProvider not supported")

    override val usbRemoteInfoProvider: USBRemoteInfoProvider
        get() = throw UnsupportedOperationException("USBRemoteInfoProvider not supported")

    override suspend fun register(): Boolean =
        runCatching {
            val hidServicesSpecification = HidServicesSpecification()
            // With auto-start off, the listener and the startup scan are in place before start()
            // begins delivering events.
            hidServicesSpecification.setAutoStart(false)
            hidServices = HidManager.getHidServices(hidServicesSpecification)
            hidServices.addHidServicesListener(this)
            handleHidDevicesWhenStarting()
            hidServices.start()
        }.onFailure {
            logger.error("Unable to register HID library", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_HID_REGISTRATION)
        }.isSuccess

    override fun buzzRemote(): Unit = throw UnsupportedOperationException("buzzRemote not supported")

    override suspend fun verifyRemote(): RemoteStatus = throw UnsupportedOperationException("verifyRemote not supported")

    override fun getAttachedDongle(): UsbDevice? = throw UnsupportedOperationException("get attached dongle not supported")

    override suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean = throw UnsupportedOperationException("get is dongle installed not supported")

    override suspend fun writeDeviceFirmware(updateInformation: List<USBRemoteUpdateInformation>): Deferred<Boolean> = throw UnsupportedOperationException("writeDeviceFirmware not supported")

    override fun hidDeviceAttached(event: HidServicesEvent) {
        val hidDevice = event.hidDevice
        // Devices outside the registry's vendor and product lists are ignored.
        if (hidDevice.isNortadorDescriptor()) {
            // Puts the stored device id into the logging MDC for the log line attachDevice writes.
            withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                attachDevice(event.hidDevice)
            }
        }
    }

    /**
     * Detach carries no device, so removing any Nortador device detaches the current peer.
     */
    override fun hidDeviceDetached(event: HidServicesEvent) {
        val hidDevice = event.hidDevice
        if (hidDevice.isNortadorDescriptor()) {
            withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
                detachDevice()
            }
        }
    }

    /**
     * Failure and input-report events are ignored; only attach and detach matter here.
     */
    override fun hidFailure(event: HidServicesEvent?) {}

    override fun hidDataReceived(event: HidServicesEvent?) {}

    private fun handleHidDevicesWhenStarting() {
        val foundHidDevice =
            hidServices.attachedHidDevices.find {
                it.isNortadorDescriptor()
            }

        foundHidDevice?.let {
            attachDevice(it)
        }
    }

    /**
     * Both ids must match. For example, a registered vendor id with an unregistered product id
     * returns false.
     */
    private fun HidDevice.isNortadorDescriptor(): Boolean =
        nortadorDeviceRegistry.isNortadorDevice(
            vendorId = vendorId,
            productId = productId
        )

    private fun attachDevice(hidDevice: HidDevice) {
        logger.info { "Found paired device. Attaching: ${hidDevice.serialNumber}" }
        // The device serial number is passed on as the peer id.
        peerIdProvider.attachNewPeer(hidDevice.serialNumber)
    }

    private fun detachDevice() {
        logger.info { "Not found paired device. Detaching..." }
        peerIdProvider.detachPeer()
    }
}
