package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

internal object VerifyRemoteOperation : (UsbDevice) -> Boolean {
    override fun invoke(device: UsbDevice): Boolean {
        val data = "noop".encodeToByteArray()
        // Sends a noop command on endpoint 0x5
        device.transferOut(0x5, data)
        // Always true; only an exception from transferOut signals failure.
        return true
    }
}
