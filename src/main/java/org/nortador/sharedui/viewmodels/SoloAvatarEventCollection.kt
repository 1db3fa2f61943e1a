/*
 * Forwards every event from the firmware use case's event flow to the view model, then records
 * update outcomes in diagnostics: success reports true, failure reports false, and all other
 * events are only forwarded.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal suspend fun collectSoloAvatarEvents(
    viewModel: AvatarViewModelImpl,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
) {
    firmwareUpdatedUseCase.events.collect {
        // Forwarded before the diagnostic report, so the avatar receives the result first.
        viewModel.onAvatarEvent(it)

        when (it) {
            is SoloAvatarEvent.RCUFirmwareUpdateSuccess -> {
                statusDiagnosticEvents.firmwareUpdatePerformed(success = true)
            }

            is SoloAvatarEvent.RCUFirmwareUpdateFailed -> {
                statusDiagnosticEvents.firmwareUpdatePerformed(success = false)
            }

            else -> {
                // No specific handling needed
            }
        }
    }
}
