/*
 * Builds, on each call, text saying the given device type was disconnected.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

private class FlashDisconnectedMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke() =
        "The device $deviceType was disconnected"
}
