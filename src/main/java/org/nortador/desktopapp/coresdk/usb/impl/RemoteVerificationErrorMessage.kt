/*
 * Singleton function object that returns a fixed message for a failed remote status check.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteVerificationErrorMessage : () -> String {
    override fun invoke(): String {
        return "Error verifying remote status"
    }
}
