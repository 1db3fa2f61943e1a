/*
 * Constant log text for skipping the removal of a paired USB device that is already detached.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object DetachDeviceNotDetachedMessage : () -> Any? {
    override fun invoke(): Any {
        return "Removing USB paired device. NOT detaching as is already detached"
    }
}
