/*
 * Singleton function object that returns the same fixed device-released message on every call.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object DeviceReleasedMessage : () -> String {
    override fun invoke(): String {
        return "The device has been closed and released"
    }
}
