/*
 * Supplies a lazily built log message reporting the device's alternate ID.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.storage.DeviceData

internal class AlternateIdLogMessage(private val deviceInfo: DeviceData) : () -> Any? {
    override fun invoke() = "Generated alternate ID: ${deviceInfo.alternateId}"
}
