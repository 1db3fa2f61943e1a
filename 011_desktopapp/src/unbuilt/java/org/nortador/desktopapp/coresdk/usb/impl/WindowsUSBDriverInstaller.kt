/*
 * Runs a bundled setup executable with a silent flag to install the WinUSB driver on the IO
 * dispatcher. It skips the run if an earlier run succeeded or if the caller's check says the
 * device can already be claimed. A non-zero exit code turns the process's error output into an
 * exception. That exception, like any other failure in the run, is logged and counted as a
 * platform error metric rather than thrown to the caller.
 */
package org.nortador.desktopapp.coresdk.usb.impl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mu.KotlinLogging

import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName

class WindowsUSBDriverInstaller : USBDriverInstaller {

    private val logger = KotlinLogging.logger {}

    /**
     * Set only after a zero exit code, so a failed run is retried on the next call.
     */
    private var executed = false

    override suspend fun install(isClaimable: suspend () -> Boolean) {
        if (executed) {
            return
        }
        if (isClaimable()) {
            return
        }
        withContext(Dispatchers.IO) {
            runCatching {
                val process = ProcessBuilder(EXECUTABLE_NAME, OPTION)
                    .redirectOutput(ProcessBuilder.Redirect.PIPE)
                    .redirectError(ProcessBuilder.Redirect.PIPE)
                    .start()
                val result = process.waitFor()
                if (result != 0) {
                    val errorText = process.errorStream.bufferedReader(Charsets.UTF_8).use {
                        it.readText()
                    }
                    throw RuntimeException(errorText)
                }
                executed = true
            }.onFailure {
                logger.error("Error running WinUSB driver installer: ${it.message}", it)
                Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_WIN_USB_DRIVER)
            }
        }
    }

    companion object {
        const val EXECUTABLE_NAME = "NortadorMindWinUSBSetup.exe"
        const val OPTION = "/VERYSILENT"

    }

}
