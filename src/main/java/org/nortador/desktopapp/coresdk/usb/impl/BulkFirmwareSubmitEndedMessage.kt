/*
 * Lazily builds log text saying firmware submission for the given device type ended and flash
 * listening is starting.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class BulkFirmwareSubmitEndedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke(): Any {
        return "$deviceType firmware submit process ended, listening firmware flash process is starting"
    }
}
