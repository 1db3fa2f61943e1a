/*
 * Builds a log message naming this client's device ID, read only when invoked.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.storage.DeviceData

private class DeviceIdLogMessage(private val deviceInfo: DeviceData) : () -> Any? {

    override fun invoke(): Any? = "Device ID for this client: ${deviceInfo.deviceId}"
}
