/*
 * Lazily builds log text saying a paired USB device, shown by serial number, is being attached.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

internal class AttachDeviceAttachingMessage(private val newDevice: UsbDevice) : () -> Any? {
    override fun invoke(): Any {
        return "Found USB paired device. Attaching: ${newDevice.serialNumber}"
    }
}
