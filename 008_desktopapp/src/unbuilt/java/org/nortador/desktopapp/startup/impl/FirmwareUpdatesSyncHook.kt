/*
 * Checks for remote and dongle firmware updates each time the dongle reports it is connected, but
 * only while both a local config flag and a remote config flag allow it. internalInitialize
 * collects the connection flow and calls execute() on every true value. internalExecute first logs
 * any change in whether checks are allowed, then stops or asks FirmwareUpdateService to check.
 * lastFirmwareUpdateEnabled keeps the last seen state between runs so each change is logged only
 * once.
 */
package org.nortador.desktopapp.startup.impl

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.startup.Hook
import org.nortador.sharedui.viewmodels.usecases.ObserveDongleConnectionStateUseCase

class FirmwareUpdatesSyncHook(
    private val config: StageConfig,
    private val remoteConfig: RemoteConfig,
    private val firmwareUpdateService: FirmwareUpdateService,
    private val observeDongleConnectionStateUseCase: ObserveDongleConnectionStateUseCase,
    scheduleInMs: Long
) : Hook(scheduleInMs) {

    /**
     * Starts false, so a first run with checks enabled logs the enable message, and a first run
     * with checks disabled logs nothing.
     */
    private var lastFirmwareUpdateEnabled: Boolean = false

    override suspend fun internalInitialize() {
        observeDongleConnectionStateUseCase.isDongleConnected().collect { connected ->
            if (connected) {
                execute()
            }
        }
    }

    override suspend fun internalExecute() {
        // Logging runs before the gate so the stop message is still written on the run where
        // checks become disabled.
        logFirmwareUpdateTransitions()
        if (!isFirmwareUpdateEnabled()) return
        firmwareUpdateService.checkForUpdates()
    }

    private fun logFirmwareUpdateTransitions() {
        val current = isFirmwareUpdateEnabled()
        if (lastFirmwareUpdateEnabled != current) {
            lastFirmwareUpdateEnabled = current
            if (current) {
                logger.info { "Checking for rcu and dongle firmware updates every $scheduleInMs" }
            } else {
                logger.info { "Will stop checking for rcu and dongle firmware updates" }
            }
        }
    }

    private fun isFirmwareUpdateEnabled(): Boolean {
        // A null remote config or a null flag counts as disabled because of the == true
        // comparison.
        return config.applicationConfig.enableFirmwareUpdateChecks &&
                (remoteConfig.get()?.enableFirmwareUpdate == true)
    }
}
