/*
 * Function object that builds a message saying the firmware flash process ended for the given
 * device type.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class FlashProcessEndedMessage(
    private val deviceType: DeviceType,
) : () -> String {
    override fun invoke(): String {
        return "$deviceType firmware flash process ended"
    }
}
