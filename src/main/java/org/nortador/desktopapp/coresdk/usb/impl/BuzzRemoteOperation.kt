/*
 * Writes the BuzzONcmd bytes to endpoint 5 and returns true, so any failure shows only as an
 * exception.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import net.codecrete.usb.UsbDevice

internal object BuzzRemoteOperation : (UsbDevice) -> Boolean {
    override fun invoke(it: UsbDevice): Boolean {
        it.transferOut(5, "BuzzONcmd".toByteArray())

        return true
    }
}
