/*
 * Reports each update lifecycle event by logging it and incrementing its matching metric counter.
 * Capabilities, failures and ignored updates are also forwarded to StatusDiagnosticEvents. Failure
 * and ignored reports go out once per instance, guarded by two flags, so later calls return
 * without logging or reporting anything. resetUpdateFailureSent clears only the failure flag,
 * which lets a later failure be reported again. An ignored update stays reported once for the life
 * of the instance.
 */
package org.nortador.desktopapp.startup.impl

import mu.KotlinLogging
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

class CheckForUpdatesAnalytics(
    private val statusDiagnosticEvents: StatusDiagnosticEvents
) {

    private val logger = KotlinLogging.logger {}
    /**
     * Set by the first sendUpdateFailure call and cleared only by resetUpdateFailureSent.
     */
    private var updateFailedNotified: Boolean = false
    /**
     * Set by the first sendUpdateIgnored call and never cleared in this class.
     */
    private var updateIgnoredNotified: Boolean = false

    private val metric = Metric.instance()

    fun resetUpdateFailureSent() {
        updateFailedNotified = false
    }

    /**
     * Unlike the failure and ignored methods, this has no once-only guard, so each call logs,
     * forwards and counts again.
     */
    fun sendUpdateCapabilities(os: String, currentVersion: String, capabilities: String) {
        logger.info { "Notifying update capabilities for OS: $os, version: $currentVersion, capabilities: $capabilities" }
        statusDiagnosticEvents.updateCapabilities(os, currentVersion, capabilities)
        metric.counterIncrement(
            MetricName.UPDATE_CAPABILITIES,
            listOf(
                "os" to os,
                "currentVersion" to currentVersion,
                "capabilities" to capabilities
            )
        )
    }

    fun sendUpdateNotification() {
        logger.info { "Notifying the user about a new update available" }
        metric.counterIncrement(MetricName.UPDATE_NOTIFIED)
    }

    fun sendUpdateSuccess() {
        logger.info { "Notifying that the update succeeded" }
        metric.counterIncrement(MetricName.UPDATE_SUCCEEDED)
    }

    fun sendUpdateFailure(fromVersion: String, toVersion: String, attempt: Int) {
        // Once a failure is reported, every later call is dropped until resetUpdateFailureSent
        // runs, whatever versions or attempt it carries.
        if (updateFailedNotified) {
            return
        }
        updateFailedNotified = true
        logger.info { "Notifying that the update from $fromVersion to $toVersion failed on attempt $attempt" }
        // The attempt number goes to diagnostics and the log, but the metric below is tagged with
        // only the two versions.
        statusDiagnosticEvents.updateFailed(fromVersion, toVersion, attempt)
        metric.counterIncrement(
            MetricName.UPDATE_FAILED,
            listOf(
                "fromVersion" to fromVersion,
                "toVersion" to toVersion
            )
        )
    }

    fun sendUpdateIgnored(fromVersion: String, toVersion: String) {
        // Duplicates are dropped even when fromVersion or toVersion differ from the first report.
        if (updateIgnoredNotified) {
            return
        }
        updateIgnoredNotified = true
        logger.info { "Notifying that the update from $fromVersion to $toVersion was ignored (due to system user permissions)" }
        statusDiagnosticEvents.updateIgnored(fromVersion, toVersion)
        metric.counterIncrement(
            MetricName.UPDATE_IGNORED,
            listOf(
                "fromVersion" to fromVersion,
                "toVersion" to toVersion
            )
        )
    }
}
