package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

/**
 * Tells the UI when downloaded firmware is newer than the devices', writes it on request and
 * passes on the progress of the write.
 */
class FirmwareUpdatedUseCaseImpl(
    private val firmwareDownloadService: FirmwareUpdateService,
    private val firmwareUpdateManager: FirmwareUpdateManager,
    private val usbProvider: USBProvider,
) : FirmwareUpdatedUseCase {
    override val notifyUserOfUpdate: Flow<Boolean> get() = firmwareDownloadService.notifyUserOfUpdate
    override val events: Flow<SoloAvatarEvent> get() = usbProvider.rcuFirmwareUpdate

    override suspend fun updateFirmware() {
        firmwareUpdateManager.updateDevicesFirmware()
    }
}
