/*
 * Builds, on each call, a flash progress line that joins the string forms of the device type and
 * the event.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class FlashUpdateMessage(private val deviceType: DeviceType, private val event: SoloAvatarEvent) : () -> Any? {
    override fun invoke() =
        "$deviceType firmware flash process update: $event"
}
