/*
 * Builds, on each call, text saying the given device type's firmware flash ended.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

private class FlashEndedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke() =
        "$deviceType firmware flash process ended"
}
