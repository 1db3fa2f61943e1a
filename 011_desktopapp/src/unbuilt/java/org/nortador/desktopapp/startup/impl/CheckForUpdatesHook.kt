/*
 * Periodic hook that, when update checks are enabled, first reconciles the stored version metadata
 * with the running app version and only then asks the update service about new updates. A missing
 * stored version is saved as a fresh install. A stored version that differs from the running one
 * is saved as a completed update. Only a matching version leads to checkForUpdate, and to
 * performUpdate when that returns true.
 */
package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.desktopapp.storage.ApplicationVersionMetaData

class CheckForUpdatesHook(
    private val config: StageConfig,
    private val updateService: UpdateService,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    init {
        if (config.applicationConfig.enableUpdateChecks) {
            logger.info { "Checking for app updates every $scheduleInMs" }
        }
    }

    override suspend fun internalExecute() {

        // The flag is read on every run, not only at construction, so each run while it is
        // disabled returns before touching the update service.
        if (!config.applicationConfig.enableUpdateChecks) {
            return
        }

        val applicationVersionMetaData = updateService.getApplicationVersionMetaData()

        // application fresh install
        if (applicationVersionMetaData.currentVersion == null) {
            updateService.saveApplicationUpdateData(
                ApplicationVersionMetaData(
                    currentVersion = config.applicationConfig.appVersion,
                    fromFreshInstall = true,
                )
            )
            return
        }

        // application was just updated
        if (applicationVersionMetaData.currentVersion != config.applicationConfig.appVersion) {
            updateService.saveApplicationUpdateData(
                ApplicationVersionMetaData(
                    currentVersion = config.applicationConfig.appVersion,
                    fromFreshInstall = false,
                )
            )
            return
        }

        // application version is up-to-date so check if a new update is available
        if (!updateService.checkForUpdate()) {
            return
        }

        updateService.performUpdate()
    }
}
