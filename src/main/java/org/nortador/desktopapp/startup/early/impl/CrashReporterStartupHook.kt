/*
 * Logs a warning at the T1 startup stage, and only when the exact argument "--crashed" appears in
 * the launch arguments; otherwise shouldRun keeps the hook from running.
 */
package org.nortador.desktopapp.startup.early.impl

import mu.KotlinLogging
import org.nortador.desktopapp.startup.early.StartUpHook

class CrashReporterStartupHook(private val appArgs: Array<String>) : StartUpHook {

    // region Logging
    private val logger = KotlinLogging.logger {}
    // endregion

    override val shouldRun: Boolean
        get() = "--crashed" in appArgs

    override fun runStartupHookAtT1() {
        logger.warn { "The app has been restarted, probably due to a crash. Metrics should be on it's way." }
    }

}
