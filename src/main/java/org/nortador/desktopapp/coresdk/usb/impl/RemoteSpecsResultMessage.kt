/*
 * Lazily builds log text that joins the remote's hardware and firmware versions with a dash.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class RemoteSpecsResultMessage(
    private val hardwareVersion: String,
    private val firmwareVersion: String
) : () -> Any? {
    override fun invoke(): Any {
        return "Remote specs $hardwareVersion - $firmwareVersion"
    }
}
