/*
 * Lazily builds log text saying the firmware update process for the given device type has started.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class BulkFirmwareStartedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke(): Any {
        return "$deviceType firmware update process started"
    }
}
