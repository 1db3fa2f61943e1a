/*
 * Lazily builds log text saying that sending the firmware file for the given device type has
 * started.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class BulkFirmwareSendingStartedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke(): Any {
        return "Sending $deviceType firmware file started"
    }
}
