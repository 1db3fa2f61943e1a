/*
 * Builds, on each call, text saying the given device type's firmware flash timed out.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

private class FlashTimeoutMessage(private val deviceType: DeviceType) : () -> Any? {
    override fun invoke() =
        "$deviceType firmware flash process timed out"
}
