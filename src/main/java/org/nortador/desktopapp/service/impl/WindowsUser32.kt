package org.nortador.desktopapp.service.impl

import mu.KotlinLogging
import org.nortador.sharedui.utils.win32.Win32Locator
import org.nortador.sharedui.utils.win32.checkLastError

@Suppress("FunctionName")
object WindowsUser32 : Win32Locator {
    val logger = KotlinLogging.logger {}

    fun lockScreen() {
        // Failures are logged, not rethrown, so lockScreen never throws to its caller.
        runCatching {
            val result = user32.LockWorkStation()
            checkLastError(result)
        }.onFailure {
            logger.error("Error running lock screen: ${it.message}", it)
        }
    }
}
