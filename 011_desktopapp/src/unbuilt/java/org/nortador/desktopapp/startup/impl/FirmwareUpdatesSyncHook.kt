/*
 * Scheduled hook that hands each run to the firmware update service, gated by a config flag.
 */
package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook

/**
 * The hook that periodically checks for rcu and dongle firmware updates.
 */
class FirmwareUpdatesSyncHook(
    private val config: StageConfig,
    private val firmwareUpdateService: FirmwareUpdateService,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    init {
        if (config.applicationConfig.enableFirmwareUpdateChecks) {
            logger.info { "Checking for rcu and dongle firmware updates every $scheduleInMs" }
        }
    }

    override suspend fun internalExecute() {
        // The flag is read on every run, while init only uses it to decide whether to log the
        // interval, so runs with checks disabled return without calling the service.
        if (!config.applicationConfig.enableFirmwareUpdateChecks) {
            return
        }
        firmwareUpdateService.checkForUpdates()
    }
}
