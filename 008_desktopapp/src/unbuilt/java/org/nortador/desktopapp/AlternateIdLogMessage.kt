/*
 * Builds a log message naming the device's alternate ID, read only when invoked.
 */
package org.nortador.desktopapp

import org.nortador.desktopapp.storage.DeviceData

private class AlternateIdLogMessage(private val deviceInfo: DeviceData) : () -> Any? {

    override fun invoke(): Any? = "Generated alternate ID: ${deviceInfo.alternateId}"
}
