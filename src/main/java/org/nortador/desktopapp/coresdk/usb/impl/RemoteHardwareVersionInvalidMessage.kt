/*
 * Constant log text saying that invalid hardware version data was received from the remote.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteHardwareVersionInvalidMessage : () -> Any? {
    override fun invoke(): Any {
        return "Invalid data received from remote when trying to get hardware version."
    }
}
