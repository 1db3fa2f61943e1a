/*
 * Lazily builds log text for a MAC address read that timed out or returned invalid data.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class ElementMacAddressTimeoutMessage(private val element: String) : () -> Any? {
    override fun invoke(): Any {
        return "Invalid data or timeout while receiving from $element when trying to get MAC address."
    }
}
