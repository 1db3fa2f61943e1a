/*
 * Constant log text saying that the remote battery level is being fetched.
 */
package org.nortador.desktopapp.coresdk.usb.impl

internal object RemoteBatteryLevelStartMessage : () -> Any? {
    override fun invoke(): Any {
        return "Getting remote battery level..."
    }
}
