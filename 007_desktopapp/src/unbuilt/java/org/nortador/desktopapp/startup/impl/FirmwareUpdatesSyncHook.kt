/*
 * Runs firmware update checks through FirmwareUpdateService, but only while
 * enableFirmwareUpdateChecks is set. Otherwise each run returns at once. Alongside the schedule
 * passed to Hook, initialization watches the dongle connection flow and calls interruptDelay 30
 * seconds after each report that the dongle is connected.
 */
package org.nortador.desktopapp.startup.impl

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

internal class FirmwareUpdatesSyncHook(
    private val config: StageConfig,
    private val firmwareUpdateService: FirmwareUpdateService,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    init {
        if (config.applicationConfig.enableFirmwareUpdateChecks) {
            logger.info { "Firmware update checks scheduled every $scheduleInMs ms" }
        }
    }

    override suspend fun internalInitialize() {
        // Values are handled one at a time, so the next one is not processed until the 30-second
        // delay ends.
        observeDongleConnectionStateUseCase.isDongleConnected().collect { isConnected ->
            if (isConnected) {
                delay(30.seconds)
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        if (!config.applicationConfig.enableFirmwareUpdateChecks) {
            return
        }
        firmwareUpdateService.checkForUpdates()
    }
}
