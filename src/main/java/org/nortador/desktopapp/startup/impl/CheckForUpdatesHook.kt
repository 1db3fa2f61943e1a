/*
 * On each scheduled run with update checks enabled, the hook compares the stored version metadata
 * with the running version, then asks the update service whether a newer version exists. For a new
 * version it either force-installs it or notifies the user, sending analytics events along the
 * way. Retry state (target version, last attempt time, attempt count) is kept in the metadata read
 * and saved through the update service. The only in-memory state is the last notification instant.
 */
package org.nortador.desktopapp.startup.impl

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.MsixInstallationInformation
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.storage.ApplicationVersionMetaData
import org.nortador.sharedui.viewmodels.usecases.RequestAttentionNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * `now` is an injectable clock, and `maxUpdateAttempts` caps how many forced installs of one
 * version are started.
 */
class CheckForUpdatesHook(
    private val config: StageConfig,
    private val updateService: UpdateService,
    private val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase,
    statusDiagnosticEvents : StatusDiagnosticEvents,
    private val msixInstallationInformation: MsixInstallationInformation,
    scheduleInMs : Long,
    private val now: () -> Instant = { Instant.now() },
    private val maxUpdateAttempts : Int = DEFAULT_MAX_UPDATE_ATTEMPTS
) : Hook(
    scheduleInMs = scheduleInMs
) {
    // Outcome for a version whose forced install was already started. Retry installs again. Wait
    // skips installing this run but still counts as handled, so no notification is shown.
    // RetryAttemptsExceeded falls back to the notification path.
    enum class UpdateFailedResult {
        Retry,
        Wait,
        RetryAttemptsExceeded
    }

    companion object {
        const val DEFAULT_MAX_UPDATE_ATTEMPTS = 10
    }

    // Null until the first notification, so the first available update is announced at once.
    private var updatesNotificationInstant: Instant? = null
    private var analytics = CheckForUpdatesAnalytics(statusDiagnosticEvents)

    init {
        if (config.applicationConfig.enableUpdateChecks) {
            logger.info { "Checking for app updates every $scheduleInMs" }
        }
    }

    override suspend fun internalExecute() {
        val appConfig = config.applicationConfig

        // Active only when enableUpdateChecks is on
        if (!appConfig.enableUpdateChecks) return

        // MSIX analytics
        if (HostOS.getHostOs() == OS.Windows) {
            val conf = msixInstallationInformation.getInstallationType()
            analytics.sendUpdateCapabilities(OS.Windows.toString(), appConfig.appVersion, conf.toString())
        }

        val applicationVersionData = updateService.getApplicationVersionMetaData()
        // With no stored version this is treated as a first run. The running version is saved as
        // already notified, and no update check happens this run.
        if (applicationVersionData.currentVersion == null) {
            // No stored version data yet: store the current version and stop here
            val firstVersionMetadata =
                ApplicationVersionMetaData(
                    currentVersion = appConfig.appVersion,
                    userNotified = true,
                    null,
                    null,
                    null
                )
            updateService.saveApplicationUpdateData(firstVersionMetadata)
            return
        } else if (applicationVersionData.currentVersion != appConfig.appVersion) {
            // Stored version differs from the running one: an update was applied
            updateService.saveApplicationUpdateData(
                ApplicationVersionMetaData(
                    appConfig.appVersion,
                    userNotified = false,
                    null,
                    null,
                    null
                )
            )
            // Saving the new version with empty trying fields also resets the attempt counter for
            // later updates.
            analytics.sendUpdateSuccess()
            return
        }

        // check for updates
        val updateAvailable = updateService.checkForUpdate()
        if (updateAvailable) {
            // attempt to force apply update
            if (appConfig.updatesForcedApplyEnabled &&
                attemptUpdate(appConfig, applicationVersionData)
            ) {
                // Returning here also covers the Wait case, so the user is not notified while a
                // retry is pending.
                return
            }

            // Notify user if forced update fails or is not enabled
            if (appConfig.updatesNotificationEnabled) {
                conditionallyNotifyUserOfUpdateAvailable(appConfig)
            }
        }
    }

    private suspend fun attemptUpdate(
        appConfig: AppConfig,
        applicationVersionData : ApplicationVersionMetaData
    ): Boolean {
        // Only an app that is updatable or under a forced update proceeds. Otherwise the caller
        // goes on to notify.
        if (!updateService.isAppUpdatable() && !updateService.isForcedUpdate()) {
            analytics.sendUpdateIgnored(appConfig.appVersion, updateService.latestVersion ?: "unknown")
            return false
        }

        val now = now()
        // A stored target version that differs from `latestVersion` means an older target, so its
        // count is reset below.
        var updateAttempts = applicationVersionData.tryingUpdateAttempt ?: 0

        if (applicationVersionData.tryingUpdateToVersion != null) {
            if (applicationVersionData.tryingUpdateToVersion == updateService.latestVersion) {
                // Reaching here means a previous install to the same version did not leave the app
                // on that version.
                when (handleUpdateFailed(appConfig, applicationVersionData, now, updateAttempts)) {
                    UpdateFailedResult.Retry -> {
                        // retry update
                    }
                    UpdateFailedResult.Wait -> {
                        // Wait until retry period is over and we perform a new update
                        return true
                    }

                    UpdateFailedResult.RetryAttemptsExceeded -> {
                        // Stop trying after X amount of retries
                        return false
                    }
                }
            } else {
                // Reset attempts, we were updating to a different version
                updateAttempts = 0
            }
        }

        // save trying to update data
        updateService.saveApplicationUpdateData(
            applicationVersionData.copy(
                tryingUpdateToVersion = updateService.latestVersion,
                tryingUpdateInstant = now.toEpochMilli(),
                tryingUpdateAttempt = updateAttempts + 1
            )
        )

        // Called before `performUpdate`, so this attempt's failure can be reported.
        analytics.resetUpdateFailureSent()
        // perform update
        val res = updateService.performUpdate()
        if(res)
            requestAttentionNotificationUseCase()

        // The metadata is read back after the save above, so both trying fields are set and the
        // `!!` hold.
        if (!res) {
            // The update could not be applied
            analytics.sendUpdateFailure(
                appConfig.appVersion,
                updateService.getApplicationVersionMetaData().tryingUpdateToVersion!!,
                updateService.getApplicationVersionMetaData().tryingUpdateAttempt!!
            )
        }

        return true
    }

    // Reports the earlier attempt as failed, then decides by time before count. Example: period 60
    // minutes, last attempt 30 minutes ago gives Wait. After 60 minutes with 9 attempts, Retry
    // saves 10. Reaching 10 of 10 gives RetryAttemptsExceeded.
    private fun handleUpdateFailed(
        appConfig: AppConfig,
        applicationVersionData : ApplicationVersionMetaData,
        now: Instant,
        updateAttempts: Int
    ): UpdateFailedResult {
        analytics.sendUpdateFailure(
            appConfig.appVersion,
            applicationVersionData.tryingUpdateToVersion!!,
            applicationVersionData.tryingUpdateAttempt ?: 0
        )
        // Without a stored attempt time the period cannot be measured, so it falls through to
        // Wait.
        if (applicationVersionData.tryingUpdateInstant != null) {
            val tryingUpdateInstant = Instant.ofEpochMilli(applicationVersionData.tryingUpdateInstant)

            // Check for periodicity of update attempt
            if (now.isBefore(
                    tryingUpdateInstant.plus(
                        appConfig.updatesForcedApplyRetryPeriod,
                        ChronoUnit.MINUTES
                    )
                )
            ) {
                return UpdateFailedResult.Wait
            }

            // Check retry limit condition
            if (updateAttempts >= maxUpdateAttempts) {
                return UpdateFailedResult.RetryAttemptsExceeded
            }

            // All safe, retry update
            return UpdateFailedResult.Retry
        }

        // No time of the last attempt is known: wait
        return UpdateFailedResult.Wait
    }

    // Throttles notifications to one per `updatesNotificationPeriod` minutes, counted from the
    // tracked instant rather than from each call.
    private fun conditionallyNotifyUserOfUpdateAvailable(appConfig: AppConfig) {
        val now = now()
        val updatesNotificationPeriod =
            updatesNotificationInstant?.plus(
                appConfig.updatesNotificationPeriod,
                ChronoUnit.MINUTES
            )
        // Notification is allowed once now is on or after the last instant plus one period.
        if (updatesNotificationPeriod != null && !now.isEqualOrAfter(updatesNotificationPeriod)) return

        analytics.sendUpdateNotification()
        updatesNotificationInstant = adjustNextUpdatesNotificationInstant(
            now,
            updatesNotificationInstant,
            appConfig.updatesNotificationPeriod
        )

        updateService.notifyUserOfUpdateAvailable()
    }

    // Advances the tracked instant in whole periods so the cadence stays on the original grid.
    // Example: period 60, last 10:00, now 12:30. The first step gives 11:00, and 12:30 ≥ 12:00
    // holds. The next step gives 12:00, and 12:30 ≥ 13:00 fails, so 12:00 is returned. The next
    // notification is due at 13:00.
    private fun adjustNextUpdatesNotificationInstant(
        now: Instant,
        updatesNotificationInstant: Instant?,
        updatesNotificationPeriod: Long
    ): Instant {
        // With no earlier notification the grid starts at now.
        if (updatesNotificationInstant == null) return now
        var instant: Instant = updatesNotificationInstant
        do {
            instant = instant.plus(
                updatesNotificationPeriod,
                ChronoUnit.MINUTES
            )
        } while (now.isEqualOrAfter(instant.plus(updatesNotificationPeriod, ChronoUnit.MINUTES)))
        return instant
    }

    private fun Instant.isEqualOrAfter(otherInstant: Instant) = !isBefore(otherInstant)
}
