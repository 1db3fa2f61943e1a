/*
 * Constant log text saying that invalid data was received from a USB device.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object DongleInvalidDataMessage : () -> Any? {
    override fun invoke(): Any {
        return "Invalid data received from usb device"
    }
}
