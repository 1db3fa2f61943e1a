/*
 * Constant log text saying that invalid firmware version data was received from the remote.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteFirmwareVersionInvalidMessage : () -> Any? {
    override fun invoke(): Any {
        return "Invalid data received from remote when trying to get firmware version."
    }
}
