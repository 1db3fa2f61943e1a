/*
 * Watches the firmware use case's update-notification flow and, for each true value, shows the
 * avatar an update-available prompt and reports the offer to diagnostics; false values are
 * ignored, and the call suspends while the flow keeps emitting.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Remote Control firmware update notifications handling
 */
internal suspend fun CoroutineScope.collectFirmwareUpdateNotifications(
    viewModel: AvatarViewModelImpl,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
) {
    firmwareUpdatedUseCase.notifyUserOfUpdate.collect {
        if (it) {
            viewModel.onAvatarEvent(SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                retry = {
                    launch {
                        // Launched in the receiver scope, so the update runs apart from the prompt
                        // and is cancelled along with that scope.
                        firmwareUpdate(firmwareUpdatedUseCase)
                    }
                }, cancel = {
                    viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                })
            )
            statusDiagnosticEvents.firmwareUpdateAvailable()
        }
    }
}
