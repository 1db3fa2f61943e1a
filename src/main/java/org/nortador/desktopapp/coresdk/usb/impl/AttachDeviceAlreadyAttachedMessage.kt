/*
 * Lazily builds log text saying a paired USB device, shown by serial number, is already attached.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

internal class AttachDeviceAlreadyAttachedMessage(private val newDevice: UsbDevice) : () -> Any? {
    override fun invoke(): Any {
        return "Found USB paired device. NOT attaching as is already attached: ${newDevice.serialNumber}"
    }
}
