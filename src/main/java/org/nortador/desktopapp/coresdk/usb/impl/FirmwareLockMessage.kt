/*
 * Singleton function object that returns a fixed message for operations aborted by the
 * firmware-update lock.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object FirmwareLockMessage : () -> String {
    override operator fun invoke(): String {
        return "Aborting operation because the device is lock by the firmware updating process"
    }
}
