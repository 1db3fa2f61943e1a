/*
 * Decides on each run whether to look for an application update, and does nothing while
 * enableUpdateChecks is off. It first compares the version stored through UpdateService with the
 * configured appVersion. With no stored version it saves the current one with a true flag, and on
 * a mismatch it saves the current one with a false flag. Either case ends the run before any
 * update check. Only a matching version leads to checkForUpdate.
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
            logger.info { "Update checks scheduled every $scheduleInMs ms" }
        }
    }

    override suspend fun internalExecute() {
        val applicationConfig = config.applicationConfig
        if (!applicationConfig.enableUpdateChecks) {
            return
        }

        val applicationVersionMetaData = updateService.getApplicationVersionMetaData()
        if (applicationVersionMetaData.currentVersion == null) {
            updateService.saveApplicationUpdateData(
                ApplicationVersionMetaData(
                    applicationConfig.appVersion,
                    true
                )
            )
            return
        }

        if (applicationVersionMetaData.currentVersion != applicationConfig.appVersion) {
            updateService.saveApplicationUpdateData(
                ApplicationVersionMetaData(
                    applicationConfig.appVersion,
                    false,
                )
            )
            return
        }

        val isUpdateAvailable = updateService.checkForUpdate()
        if (!isUpdateAvailable) {
            return
        }

        if (applicationConfig.updatesNotificationEnabled) {
            updateService.notifyUserOfUpdateAvailable()
        }
        // The notify and apply settings are checked independently, so one run can both notify the
        // user and perform the update.
        if (applicationConfig.updatesForcedApplyEnabled) {
            updateService.performUpdate()
        }
    }
}
