/*
 * Supplies the fixed error text for a failed remote buzz as a function with no arguments.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object BuzzRemoteErrorMessage : () -> String {
    override fun invoke(): String {
        return "Error buzzing the remote"
    }
}
