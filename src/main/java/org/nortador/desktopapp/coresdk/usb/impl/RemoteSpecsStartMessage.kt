/*
 * Constant log text saying that the remote specs are being fetched.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteSpecsStartMessage : () -> Any? {
    override fun invoke(): Any {
        return "Getting remote specs..."
    }
}
