/*
 * Lazily builds log text saying that sending the firmware file for the given device type has
 * ended.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class BulkFirmwareSendingEndedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke(): Any {
        return "Sending $deviceType firmware file ended"
    }
}
