/*
 * Lazily builds log text that pairs an element name with its formatted MAC address.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class ElementMacAddressResultMessage(
    private val element: String,
    private val macAddress: String
) : () -> Any? {
    override fun invoke(): Any {
        return "$element MAC address $macAddress"
    }
}
