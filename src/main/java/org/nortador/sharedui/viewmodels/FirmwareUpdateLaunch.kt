package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase

/**
 * Runs the firmware update through [FirmwareUpdatedUseCase.updateFirmware].
 */
internal suspend fun firmwareUpdate(firmwareUpdatedUseCase: FirmwareUpdatedUseCase) {
    // Exceptions from updateFirmware are not caught here and reach the caller.
    firmwareUpdatedUseCase.updateFirmware()
}
