/*
 * Locks the Windows workstation through the user32 binding from Win32Locator. Any exception from
 * the call or the error check is logged and counted as a platform-error metric rather than passed
 * to the caller.
 */
package org.nortador.desktopapp.service.impl

import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.sharedui.utils.win32.Win32Locator
import org.nortador.sharedui.utils.win32.checkLastError

object WindowsUser32: Win32Locator {
    val logger: KLogger = KotlinLogging.logger { }

    /**
     * Locks the screen. Failures are logged and counted as a metric.
     */
    fun lockScreen() {
        runCatching {
            val bool = user32.LockWorkStation()
            // checkLastError receives LockWorkStation's result; anything it throws lands in
            // onFailure below, so a failed lock is reported without reaching lockScreen's caller.
            checkLastError(bool)
        }.onFailure {
            logger.error("Error running lock screen: ${it.message}", it)
            Metric.instance().counterIncrement(MetricName.PLATFORM_ERROR_WINDOWS_USER32_LOCK_SCREEN)
        }
    }
}
