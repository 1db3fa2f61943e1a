package org.nortador.desktopapp.crashreporter

import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.device.GetDeviceId

/**
 * Runs once the desktop modules are loaded: from then on every report names this device.
 */
class CrashReporterPostInitializationSetup(
    private val crashReporter: CrashReporter,
    private val getDeviceId: GetDeviceId,
) {
    operator fun invoke() {
        crashReporter.leaveBreadcrumb("Device ${getDeviceId()}")
    }
}
