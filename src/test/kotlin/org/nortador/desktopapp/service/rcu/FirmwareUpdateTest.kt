package org.nortador.desktopapp.service.rcu

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIf
import org.junit.jupiter.api.io.TempDir
import org.nortador.desktopapp.coresdk.usb.RemoteStatus
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider
import org.nortador.desktopapp.coresdk.usb.USBRemoteUpdateInformation
import org.nortador.desktopapp.coresdk.usb.USBStaticRemoteInfoProvider
import org.nortador.desktopapp.storage.FirmwareVersionMetaData
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao
import org.nortador.stubs.dongle.StandInUsbDevice
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FirmwareUpdateTest {
    companion object {
        @JvmStatic
        fun usbLibraryLoads() = Runtime.version().feature() >= 23
    }

    private val dongle = DeviceSpecs(HardwareVersion("1.2"), FirmwareVersion("3"))
    private val remote = DeviceSpecs(HardwareVersion("2.1"), FirmwareVersion("1.0.4.2"))

    /**
     * J31: the stored firmware versions are compared with the attached devices; only a newer
     * firmware for the same hardware is written, with the image's CRC in the start command.
     */
    @Test
    @EnabledIf("usbLibraryLoads")
    fun `newer firmware for the attached hardware is written with its CRC, the rest is skipped`(@TempDir dataDir: File) = runBlocking {
        val written = mutableListOf<USBRemoteUpdateInformation>()
        val info = object : USBRemoteInfoProvider {
            override suspend fun getDongleSpecs() = dongle
            override suspend fun getRemoteSpecs() = remote
            override suspend fun getDongleMacAddress() = null
            override suspend fun getRemoteMacAddress() = null
            override suspend fun getRemoteBatteryLevel() = null
        }
        val usb = object : USBProvider {
            override val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider get() = error("unused")
            override val usbRemoteInfoProvider = info
            override val rcuFirmwareUpdate = MutableSharedFlow<org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent>()
            override suspend fun register() = true
            override suspend fun writeDeviceFirmware(updateInformation: List<USBRemoteUpdateInformation>): Deferred<Boolean> =
                CompletableDeferred(true).also { written += updateInformation }
            override fun buzzRemote() = Unit
            override suspend fun verifyRemote() = RemoteStatus.Working
            override fun getAttachedDongle() = StandInUsbDevice(0x2B0D, 0x0003, "SERIAL-1")
            override suspend fun isDongleInstalled(vendorId: Int, productId: Int) = true
        }
        var metaData = FirmwareVersionMetaData(
            dongleHardwareVersion = "1.2", dongleFirmwareVersion = "3", dongleFirmwareFilename = "dongle.bin",
            rcuHardwareVersion = "2.1", rcuFirmwareVersion = "1.0.10.0", rcuFirmwareFilename = "rcu.bin",
        )
        val manager = OriginFirmwareUpdateManager(usb, info, dataDir.path, object : FirmwareVersionMetaDataDao {
            override fun get() = metaData
        })
        File(manager.firmwareFolder, "rcu.bin").writeBytes("123456789".toByteArray())

        assertTrue(manager.updateDevicesFirmware())
        assertEquals(listOf(DeviceType.Rcu), written.map { it.deviceType })
        assertEquals("RCUOTAcmd31C3", written.single().startUpdateCommand)

        // A newer firmware whose image was not downloaded fails the update.
        metaData = metaData.copy(dongleFirmwareVersion = "4")
        assertFalse(manager.updateDevicesFirmware())
    }

    @Test
    fun `an update needs the same hardware and a higher firmware, compared number by number`() {
        assertTrue(remote.requireUpdate("2.1", "1.0.10.0"))
        assertFalse(remote.requireUpdate("2.1", "1.0.4.2"))
        assertFalse(remote.requireUpdate("2.1", "1.0.4"))
        assertFalse(remote.requireUpdate("2.2", "9.0.0.0"))
        assertTrue(dongle.requireUpdate("1.2.0", "3.1"))
    }
}
