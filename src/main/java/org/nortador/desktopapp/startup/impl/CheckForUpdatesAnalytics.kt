/*
 * Logs update events and forwards the capabilities, failure and ignored events to
 * StatusDiagnosticEvents. The new-update notification and the success event are only logged. Each
 * failure or ignored event is forwarded at most once, guarded by its own flag. Only the failure
 * flag can be cleared, through resetUpdateFailureSent, so an ignored event is reported at most
 * once per instance.
 */
package org.nortador.desktopapp.startup.impl

import mu.KotlinLogging
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

class CheckForUpdatesAnalytics(
    private val statusDiagnosticEvents: StatusDiagnosticEvents
) {

    // region Logging
    private val logger = KotlinLogging.logger {}
    // endregion

    private var updateFailedNotified = false

    private var updateIgnoredNotified = false

    /**
     * Re-arms sendUpdateFailure so that the next failure is forwarded again.
     */
    fun resetUpdateFailureSent() {
        updateFailedNotified = false
    }

    fun sendUpdateCapabilities(os: String, currentVersion: String, capabilities: String) {
        logger.info { "Notifying update capabilities for OS: $os, version: $currentVersion, " +
                "capabilities: $capabilities" }
        statusDiagnosticEvents.updateCapabilities(os, currentVersion, capabilities)
    }

    fun sendUpdateNotification() {
        logger.info { "Notifying the user about a new update available" }
    }

    fun sendUpdateSuccess() {
        logger.info { "Notifying that the update succeeded" }
    }

    fun sendUpdateFailure(fromVersion: String, toVersion: String, attempt: Int) {
        // Later failures are dropped, whatever their versions or attempt number, until
        // resetUpdateFailureSent is called.
        if (updateFailedNotified) {
            return
        }
        updateFailedNotified = true
        logger.info { "Notifying that the update from $fromVersion to $toVersion failed on attempt $attempt" }
        statusDiagnosticEvents.updateFailed(fromVersion, toVersion, attempt)
    }

    fun sendUpdateIgnored(fromVersion: String, toVersion: String) {
        if (updateIgnoredNotified) {
            return
        }
        updateIgnoredNotified = true
        logger.info { "Notifying that the update from $fromVersion to $toVersion was ignored (due to system user permissions)" }
        statusDiagnosticEvents.updateIgnored(fromVersion, toVersion)
    }
}
