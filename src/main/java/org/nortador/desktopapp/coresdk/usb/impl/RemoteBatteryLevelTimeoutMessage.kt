/*
 * Constant log text for a battery level read that timed out or returned invalid data.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteBatteryLevelTimeoutMessage : () -> Any? {
    override fun invoke(): Any {
        return "Invalid data or timeout while receiving from remote when trying to get battery level."
    }
}
