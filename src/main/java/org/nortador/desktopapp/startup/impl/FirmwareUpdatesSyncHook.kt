/*
 * Runs firmware update checks through FirmwareUpdateService on the Hook schedule set by
 * scheduleInMs. internalInitialize collects the dongle connection flow; each time the dongle
 * connects, it waits a fixed delay and then calls interruptDelay. Each run of internalExecute
 * first logs any change in the enabled state. It then checks for updates only when the local
 * config flag and the remote flag are both on and the dongle is connected.
 */
package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.delay
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.usb.UsbConstants
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

class FirmwareUpdatesSyncHook(
    private val config: StageConfig,
    private val remoteConfig: RemoteConfig,
    private val firmwareUpdateService: FirmwareUpdateService,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    scheduleInMs: Long,
) : Hook(scheduleInMs) {

    /**
     * Starts false, so the first run logs a message only if checks are enabled. After that, a
     * message is logged only when the enabled state flips.
     */
    private var lastFirmwareUpdateEnabled = false

    override suspend fun internalInitialize() {
        // Trigger the hook shortly after the dongle is connected
        observeDongleConnectionStateUseCase.isDongleConnected.collect { isConnected ->
            if (isConnected) {
                delay(UsbConstants.RCU_INITIAL_FIRMWARE_HOOK_DELAY)
                interruptDelay()
            }
        }
    }

    override suspend fun internalExecute() {
        logFirmwareUpdateTransitions()

        // Skip when firmware update checks are disabled
        if (!isFirmwareUpdateEnabled()) return

        // Make sure the dongle is connected before run the usecase
        if (observeDongleConnectionStateUseCase.isDongleConnected.value == false) return

        // Reached only after both enablement flags and the current connection value have passed.
        firmwareUpdateService.checkForUpdates()
    }

    private fun logFirmwareUpdateTransitions() {
        val firmwareUpdateEnabled = isFirmwareUpdateEnabled()
        if (lastFirmwareUpdateEnabled != firmwareUpdateEnabled) {
            lastFirmwareUpdateEnabled = firmwareUpdateEnabled
            if (firmwareUpdateEnabled) {
                logger.info { "Checking for rcu and dongle firmware updates every $scheduleInMs" }
            } else {
                logger.info { "Will stop checking for rcu and dongle firmware updates" }
            }
        }
    }

    private fun isFirmwareUpdateEnabled(): Boolean {
        // Both flags must hold. A null result from remoteConfig.get(), or a null flag, counts as
        // disabled because of the == true comparison.
        return config.applicationConfig.enableFirmwareUpdateChecks && remoteConfig.get()?.enableFirmwareUpdate == true
    }

}
