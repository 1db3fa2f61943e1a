/*
 * Supplies a lazily built log message reporting this client's device ID.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.storage.DeviceData

internal class DeviceIdLogMessage(private val deviceInfo: DeviceData) : () -> Any? {
    override fun invoke() = "Device ID for this client: ${deviceInfo.deviceId}"
}
