/*
 * Turns each true firmware-update signal into an update prompt and a diagnostic report.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 *  The firmware update itself is launched in [scope], the scope of the collecting coroutine.
 */
internal suspend fun AvatarViewModelImpl.notifyFirmwareUpdates(
    scope: CoroutineScope,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
) {
    // Suspends for the life of the flow and ignores false values, while each true value, even a
    // repeat, prompts again.
    firmwareUpdatedUseCase.notifyUserOfUpdate.collect { notifyUserOfUpdate ->
        if (notifyUserOfUpdate) {
            // The update callback is not a suspend context, so it launches the update in the given
            // scope, and choosing later clears the prompt to hidden.
            onAvatarEvent(
                SoloAvatarEvent.RCUFirmwareUpdateAvailable(
                    onUpdateFirmware = { scope.launch { firmwareUpdatedUseCase.updateFirmware() } },
                    onUpdateLater = { onAvatarEvent(BaseAvatarEvent.ClearToHidden) }
                )
            )
            statusDiagnosticEvents.firmwareUpdateAvailable()
        }
    }
}
