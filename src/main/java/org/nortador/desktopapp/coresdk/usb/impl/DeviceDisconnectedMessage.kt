/*
 * Function object that builds a message naming the disconnected device type, using that type's
 * string form.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.service.rcu.DeviceType

internal class DeviceDisconnectedMessage(
    private val deviceType: DeviceType,
) : () -> String {
    override fun invoke(): String {
        return "The device $deviceType was disconnected"
    }
}
