/*
 * Function object that builds a flash progress message from the device type and the event, each
 * shown in its string form when invoked.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class FlashProcessUpdateMessage(
    private val deviceType: DeviceType,
    private val event: SoloAvatarEvent,
) : () -> String {
    override fun invoke(): String {
        return "$deviceType firmware flash process update: $event"
    }
}
