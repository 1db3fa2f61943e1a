package org.nortador.desktopapp.coresdk.usb

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import net.codecrete.usb.UsbDevice
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * The USB dongle: attach and detach, remote commands and firmware writes.
 */
interface USBProvider {
    val usbStaticRemoteInfoProvider: USBStaticRemoteInfoProvider
    val usbRemoteInfoProvider: USBRemoteInfoProvider

    /**
     * Progress of a firmware write, for the avatar.
     */
    val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent>

    /**
     * False when the USB library could not be started.
     */
    suspend fun register(): Boolean
    suspend fun writeDeviceFirmware(updateInformation: List<USBRemoteUpdateInformation>): Deferred<Boolean>
    fun buzzRemote()
    suspend fun verifyRemote(): RemoteStatus
    fun getAttachedDongle(): UsbDevice?
    suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean
}
