/*
 * Constant log text saying that a paired USB device is being detached.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object DetachDeviceRemovingMessage : () -> Any? {
    override fun invoke(): Any {
        return "Removing USB paired device. Detaching..."
    }
}
