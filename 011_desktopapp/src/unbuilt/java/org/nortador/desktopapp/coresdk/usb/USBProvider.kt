/*
 * Defines the contract the app uses to reach the Nortador USB dongle and remote: registering,
 * reading device specs and identifiers, checking installation, writing firmware and checking the
 * remote. Most calls suspend, while getAttachedDongle and buzzRemote return directly. Firmware
 * update progress is exposed as avatar events on a shared flow.
 */
package org.nortador.desktopapp.coresdk.usb

import java.io.File

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow

import net.codecrete.usb.UsbDevice

import org.nortador.desktopapp.service.rcu.DeviceSpecs
import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Access to the Nortador USB dongle and remote. Implementations may support only part of this, and
 * unsupported calls can throw.
 */
interface USBProvider {
    val rcuFirmwareUpdate: SharedFlow<SoloAvatarEvent>
    suspend fun register(): Boolean
    suspend fun getDongleSpecs(): DeviceSpecs
    suspend fun getRemoteSpecs(): DeviceSpecs
    suspend fun getDongleMacAddress(): String
    suspend fun getRemoteMacAddress(): String
    suspend fun getRemoteBatteryLevel(): Int
    fun getAttachedDongle(): UsbDevice?
    suspend fun isDongleInstalled(vendorId: Int, productId: Int): Boolean
    /**
     * Returns a Deferred, so the caller awaits the Boolean outcome of the write separately from
     * this call.
     */
    suspend fun writeDeviceFirmware(
        deviceType: DeviceType,
        startUpdateCommand: String,
        firmwareFile: File,
        endCommand: String
    ): Deferred<Boolean>

    /**
     * Unlike the other getters, this result is nullable.
     */
    suspend fun verifyRemote(): RemoteStatus?
    fun buzzRemote()
}
