/*
 * Yields the wrapped exception's message, possibly null, as log text.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class AttachedDongleErrorMessage(private val e: Exception) : () -> Any? {
    override fun invoke(): Any? {
        return e.message
    }
}
