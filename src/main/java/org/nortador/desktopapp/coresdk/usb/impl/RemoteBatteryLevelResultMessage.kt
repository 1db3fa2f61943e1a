/*
 * Lazily builds log text with the remote battery level, where a null level prints as null.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal class RemoteBatteryLevelResultMessage(private val batteryLevel: Int?) : () -> Any? {
    override fun invoke(): Any {
        return "remote battery level $batteryLevel"
    }
}
