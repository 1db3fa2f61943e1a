/*
 * A lambda yielding fixed error text for a failed remote firmware version read.
 */
package org.nortador.desktopapp.coresdk.usb.impl

private val FirmwareVersionErrorMessage = {
    "Invalid data or timeout while receiving " +
            "from remote when trying to get firmware version."
}
