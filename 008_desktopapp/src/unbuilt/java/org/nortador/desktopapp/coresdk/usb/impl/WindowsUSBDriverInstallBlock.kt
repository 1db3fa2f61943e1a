/*
 * Runs the WinUSB driver setup executable silently, waits for it to exit and returns the outcome
 * as a Result. On exit code 0 it marks the shared installer as executed. On any other code it
 * throws with the process's stderr text. That error is then logged through the installer's logger
 * and counted as a metric.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

internal class WindowsUSBDriverInstallBlock(private val installer: WindowsUSBDriverInstaller) {

    suspend operator fun invoke(): Result<Unit> {
        return runCatching {
            val process = ProcessBuilder("NortadorMindWinUSBSetup.exe", "/VERYSILENT")
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()

            // waitFor blocks the calling thread until the setup exits, even inside this suspend
            // function.
            val exitCode = process.waitFor()

            if (exitCode != 0) {
                // stderr is read only after the process has exited, and becomes the exception
                // message.
                val errorOutput = process.errorStream.bufferedReader().use { it.readText() }
                throw RuntimeException(errorOutput)
            } else {
                installer.executed = true // Only mark as executed if the installation was successful
            }
        }.onFailure {
            installer.logger.error("Error running WinUSB driver installer: ${it.message}", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_WIN_USB_DRIVER)
        }
    }
}
