/*
 * Runs as a scheduled hook that, when update checks are enabled, records the installed version,
 * detects a completed upgrade, and then either forces an update or periodically notifies the user.
 * internalExecute drives the flow. It compares the ApplicationVersionMetaData persisted by
 * UpdateService with the running version and asks UpdateService whether an update exists. It then
 * hands off to attemptUpdate, which consults handleUpdateFailed for retry timing, and, unless that
 * run finished, to the notification throttle. Target version, attempt count and attempt time are
 * persisted, while the last notification instant lives only in memory on this instance.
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

class CheckForUpdatesHook(
    private val config: StageConfig,
    private val updateService: UpdateService,
    private val requestAttentionNotificationUseCase: RequestAttentionNotificationUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    private val msixInstallationInformation: MsixInstallationInformation,
    scheduleInMs: Long,
    private val now: () -> Instant = Instant::now,
    private val maxUpdateAttempts: Int = DEFAULT_MAX_UPDATE_ATTEMPTS,
) : Hook(scheduleInMs) {
    companion object {
        const val DEFAULT_MAX_UPDATE_ATTEMPTS = 10
    }

    /**
     * Null until the first notification made by this instance; afterwards it holds the start of
     * the current notification window, advanced by adjustNextUpdatesNotificationInstant.
     */
    private var updatesNotificationInstant: Instant? = null
    private var analytics: CheckForUpdatesAnalytics = CheckForUpdatesAnalytics(statusDiagnosticEvents)

    init {
        if (config.applicationConfig.enableUpdateChecks) logger.info { "Checking for app updates every $scheduleInMs" }
    }

    override suspend fun internalExecute() {
        val applicationConfig = config.applicationConfig

        if (!applicationConfig.enableUpdateChecks) return

        // Capability analytics are sent on every Windows run, before any version check, even when
        // no update exists.
        if (HostOS.hostOs == OS.Windows) {
            val msixInstallationType = msixInstallationInformation.getInstallationType()
            analytics.sendUpdateCapabilities(OS.Windows.toString(), applicationConfig.appVersion, msixInstallationType.toString())
        }

        val applicationVersionMetaData = updateService.getApplicationVersionMetaData()

        // No stored version means a first run after a fresh install, so the running version is
        // recorded with justInstalled = true and the run stops without checking for updates.
        if (applicationVersionMetaData.currentVersion == null) {
            updateService.saveApplicationUpdateData(ApplicationVersionMetaData(currentVersion = applicationConfig.appVersion, justInstalled = true, tryingUpdateToVersion = null, tryingUpdateInstant = null, tryingUpdateAttempt = null))
            return
        }

        // A stored version that differs from the running one means the app changed since the last
        // run, so this counts as a successful update: the trying-update fields are cleared and
        // success is reported.
        if (applicationVersionMetaData.currentVersion != applicationConfig.appVersion) {
            updateService.saveApplicationUpdateData(ApplicationVersionMetaData(currentVersion = applicationConfig.appVersion, justInstalled = false, tryingUpdateToVersion = null, tryingUpdateInstant = null, tryingUpdateAttempt = null))
            analytics.sendUpdateSuccess()
            return
        }

        if (!updateService.checkForUpdate()) return

        if (applicationConfig.updatesForcedApplyEnabled) {
            // A true result means this run is done, either because an update was attempted or
            // because the retry period has not passed. A false result falls through to
            // notification, for example when the app is not updatable or attempts are exhausted.
            val finished = attemptUpdate(applicationConfig, applicationVersionMetaData)
            if (finished) return
        }

        if (applicationConfig.updatesNotificationEnabled) {
            conditionallyNotifyUserOfUpdateAvailable(applicationConfig)
        }
    }

    private suspend fun attemptUpdate(applicationConfig: AppConfig, applicationVersionMetaData: ApplicationVersionMetaData): Boolean {
        if (!updateService.isAppUpdatable && !updateService.isForcedUpdate) {
            analytics.sendUpdateIgnored(applicationConfig.appVersion, updateService.latestVersion ?: "unknown")
            return false
        }

        val now = now.invoke()

        // The attempt counter restarts at 0 when the latest version differs from the one
        // previously tried. Otherwise the stored count is reused, but only after
        // handleUpdateFailed allows a retry.
        val tryingUpdateAttempt = if(applicationVersionMetaData.tryingUpdateToVersion != null) {
            // We have performed a previous update attempt of some sort.
            val shouldReset = applicationVersionMetaData.tryingUpdateToVersion != updateService.latestVersion
            if (shouldReset) {
                0
            } else {
                when(val attempt = applicationVersionMetaData.tryingUpdateAttempt ?: 0) {
                    else ->  when(handleUpdateFailed(applicationConfig, applicationVersionMetaData, now, attempt)) {
                        UpdateFailedResult.Wait -> return true
                        UpdateFailedResult.RetryAttemptsExceeded -> return false
                        UpdateFailedResult.Retry -> attempt
                    }
                }
            }
        } else {
            applicationVersionMetaData.tryingUpdateAttempt ?: 0
        }

        // Saved before performUpdate so that the next run sees the target version and time; a
        // stored attempt of 2 becomes 3 here.
        updateService.saveApplicationUpdateData(
            applicationVersionMetaData.copy(
                tryingUpdateToVersion = updateService.latestVersion,
                tryingUpdateInstant = now.toEpochMilli(),
                tryingUpdateAttempt = tryingUpdateAttempt + 1,
            )
        )

        analytics.resetUpdateFailureSent()

        val res = updateService.performUpdate()

        if (res) {
            requestAttentionNotificationUseCase.invoke()
        }

        // Re-reads the metadata saved above to report the target version and attempt number; true
        // is returned whatever res is, so notification is skipped.
        if (!res) {
            analytics.sendUpdateFailure(applicationConfig.appVersion, updateService.getApplicationVersionMetaData().tryingUpdateToVersion!!, updateService.getApplicationVersionMetaData().tryingUpdateAttempt!!)
        }

        return true
    }

    enum class UpdateFailedResult {
        Retry,
        Wait,
        RetryAttemptsExceeded,
    }

    /**
     * Reached only when a previous attempt targeted the current latest version, and it reports a
     * failure on every call, including Wait. With a retry period of 60, a last attempt at 10:00
     * and now 10:30, the result is Wait; at 11:00 with attempt 3 and a maximum of 10, the result
     * is Retry.
     */
    private fun handleUpdateFailed(
        applicationConfig: AppConfig,
        applicationVersionMetaData: ApplicationVersionMetaData,
        now: Instant,
        tryingUpdateAttempt: Int,
    ): UpdateFailedResult {
        // A previous attempt failed; we will either retry based on how long has passed, or we will wait.
        analytics.sendUpdateFailure(applicationConfig.appVersion, applicationVersionMetaData.tryingUpdateToVersion!!, applicationVersionMetaData.tryingUpdateAttempt ?: 0)

        val tryingUpdateInstant = applicationVersionMetaData.tryingUpdateInstant?.let { Instant.ofEpochMilli(it) }

        // A missing timestamp yields Wait on every run for that version, because only
        // attemptUpdate writes it.
        if (tryingUpdateInstant == null) {
            return UpdateFailedResult.Wait
        }

        if (now.isBefore(
                tryingUpdateInstant.plus(
                    applicationConfig.updatesForcedApplyRetryPeriod,
                    ChronoUnit.MINUTES,
                )
            )
        ) {
            return UpdateFailedResult.Wait
        }

        // The stored count is the number of attempts already made (0, then 1, 2, and so on), so
        // with the default of 10, ten attempts run before this is returned, and only once the
        // retry period has also passed.
        if (tryingUpdateAttempt >= maxUpdateAttempts) {
            return UpdateFailedResult.RetryAttemptsExceeded
        }

        return UpdateFailedResult.Retry
    }

    private fun conditionallyNotifyUserOfUpdateAvailable(applicationConfig: AppConfig) {
        val now = now.invoke()

        // Skips the notification unless at least updatesNotificationPeriod minutes have elapsed
        // since the current window start.
        updatesNotificationInstant?.let {
            if (!now.isEqualOrAfter(it.plus(applicationConfig.updatesNotificationPeriod, ChronoUnit.MINUTES))) {
                return
            }
        }

        analytics.sendUpdateNotification()
        updatesNotificationInstant = adjustNextUpdatesNotificationInstant(
            now,
            updatesNotificationInstant,
            applicationConfig.updatesNotificationPeriod
        )

        updateService.notifyUserOfUpdateAvailable()
    }

    /**
     * Advances the window start in whole periods so it stays on the original grid instead of
     * drifting to now. With a period of 60, a previous start of 10:00 and now 12:30: 11:00
     * continues because 12:30 is at or after 12:00, then 12:00 stops because 12:30 is before
     * 13:00, so 12:00 is returned.
     */
    private fun adjustNextUpdatesNotificationInstant(
        now: Instant,
        updatesNotificationInstant: Instant?,
        updatesNotificationPeriod: Long,
    ): Instant {
        if (updatesNotificationInstant == null) {
            return now
        }

        var newUpdatesNotificationInstant: Instant = updatesNotificationInstant

        do {
            newUpdatesNotificationInstant = newUpdatesNotificationInstant
                .plus(updatesNotificationPeriod, ChronoUnit.MINUTES)
        } while (now.isEqualOrAfter(newUpdatesNotificationInstant.plus(updatesNotificationPeriod, ChronoUnit.MINUTES)))

        return newUpdatesNotificationInstant
    }

    private fun Instant.isEqualOrAfter(other: Instant) = !isBefore(other)
}
