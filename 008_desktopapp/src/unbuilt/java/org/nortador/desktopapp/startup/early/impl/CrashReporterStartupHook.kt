/*
 * Records a crash-restart counter metric and logs a warning during the early T1 startup phase, but
 * only when the app was launched with the --crashed argument.
 */
package org.nortador.desktopapp.startup.early.impl

import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.startup.early.StartUpHook

class CrashReporterStartupHook(private val appArgs: Array<String>) : StartUpHook {

    private val logger = KotlinLogging.logger {}

    /**
     * The argument must match as a whole, so a value such as --crashed=true does not enable this
     * hook.
     */
    override val shouldRun: Boolean
        get() = appArgs.contains("--crashed")

    override fun runStartupHookAtT1() {
        Metric.instance().counterIncrement(MetricName.APP_CRASH_RESTART)
        logger.warn {
            "The app has been restarted, probably due to a crash. " +
                    "Metrics should be on it's way."
        }
    }
}
