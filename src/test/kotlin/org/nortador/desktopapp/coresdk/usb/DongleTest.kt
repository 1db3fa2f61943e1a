package org.nortador.desktopapp.coresdk.usb

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIf
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsController
import org.nortador.desktopapp.coresdk.usb.hid.HidVendorEventsProcessor
import org.nortador.desktopapp.coresdk.usb.impl.DefaultUSBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.coresdk.rcu.impl.RcuButtonProviderImpl
import org.nortador.desktopapp.dataplatform.DataPlatformEvents
import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.storage.DeviceData
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.NotifyHidInterfaceErrorUseCaseImpl
import org.nortador.sharedui.regionselection.Region
import org.nortador.stubs.dongle.StandInUsbDevice
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * J28: the program's USB provider against the stand-in dongle. java-does-usb is Java 23 code, so
 * this runs on a Java 23 or newer test JVM (surefire's `jvm`); on Java 17 the provider only takes
 * its error path.
 */
class DongleTest {
    companion object {
        @JvmStatic
        fun usbLibraryLoads() = Runtime.version().feature() >= 23
    }

    private val peer = MutableStateFlow<String?>(null)
    private val specsSent = mutableListOf<DeviceSpecs>()

    private fun provider(): USBProviderImpl {
        val registry = NortadorDeviceRegistryImpl(StageConfig(1.minutes, Region.UK).applicationConfig)
        val peerIdProvider = object : PeerIdProvider {
            override val peerIdStream = peer
            override fun attachNewPeer(serialNumber: String) { peer.value = serialNumber }
            override fun detachPeer() { peer.value = null }
        }
        val deviceDataDao = object : DeviceDataDao {
            override fun saveDeviceIds(deviceId: String, alternateId: String) = get()
            override fun updateVersion(browserAgentVersion: String) = get()
            override fun get() = DeviceData("device-1", "alt-1", "1")
        }
        val hid = HidVendorEventsController(
            peerIdProvider, registry, deviceDataDao, HidVendorEventsProcessor(RcuButtonProviderImpl()),
            NotifyHidInterfaceErrorUseCaseImpl(),
            // No HID library was started, so its scans fail; they are not what this test looks at.
            CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }),
        )
        val events = object : DataPlatformEvents {
            override fun dongleSpecs(specs: DeviceSpecs) { specsSent += specs }
            override fun remoteSpecs(specs: DeviceSpecs) { specsSent += specs }
            override fun chatMuted(muted: Boolean) = Unit
            override fun chatOpened(isOpen: Boolean) = Unit
        }
        return USBProviderImpl(peerIdProvider, deviceDataDao, DefaultUSBDriverInstaller(), registry, hid, events)
    }

    @Test
    @EnabledIf("usbLibraryLoads")
    fun `attach, versions, MAC, battery and buzz through the dongle, then detach`() = runBlocking {
        val usb = provider()
        val dongle = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")

        usb.processMonitoringEvent(USBProviderImpl.USBMonitoringEvent(dongle, true))
        assertEquals("SERIAL-1", peer.value)

        val info = usb.usbRemoteInfoProvider
        assertEquals("1.2" to "3", info.getDongleSpecs()!!.let { it.hardwareVersion.version to it.firmwareVersion.version })
        assertEquals("2.1" to "1.0.4.2", info.getRemoteSpecs()!!.let { it.hardwareVersion.version to it.firmwareVersion.version })
        assertEquals("0C:1A:2B:3C:4D:5E", info.getDongleMacAddress())
        assertEquals(87, info.getRemoteBatteryLevel())
        assertEquals(2, specsSent.size)
        assertEquals(RemoteStatus.Working, usb.verifyRemote())

        usb.buzzRemote()
        withTimeout(5_000) { while (dongle.buzzCount == 0) delay(20) }

        dongle.remotePaired = false
        assertNull(info.getRemoteBatteryLevel())

        usb.processMonitoringEvent(USBProviderImpl.USBMonitoringEvent(dongle, false))
        assertNull(peer.value)
        assertNull(usb.usbStaticRemoteInfoProvider.dongleSpecs())
        assertEquals(RemoteStatus.NotFound, usb.verifyRemote())
    }
}
