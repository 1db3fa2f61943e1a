/*
 * A lambda yielding fixed error text for a failed remote hardware version read.
 */
package org.nortador.desktopapp.coresdk.usb.impl

private val HardwareVersionErrorMessage = {
    "Invalid data or timeout while receiving " +
            "from remote when trying to get hardware version."
}
