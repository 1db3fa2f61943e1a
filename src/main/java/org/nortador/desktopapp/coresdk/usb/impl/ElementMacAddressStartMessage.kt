/*
 * Lazily builds log text saying that the element's MAC address is being fetched.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class ElementMacAddressStartMessage(private val element: String) : () -> Any? {
    override fun invoke(): Any {
        return "Getting $element MAC address..."
    }
}
