/*
 * Relays every firmware event to the view model and records the outcome of update attempts as
 * diagnostics.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

internal suspend fun AvatarViewModelImpl.forwardFirmwareEvents(
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents,
) {
    firmwareUpdatedUseCase.events.collect {
        // This runs before the type check, so success and failure events reach both the view model
        // and diagnostics, while other events are only forwarded.
        onAvatarEvent(it)
        when (it) {
            is SoloAvatarEvent.RCUFirmwareUpdateSuccess -> statusDiagnosticEvents.firmwareUpdatePerformed(true)
            is SoloAvatarEvent.RCUFirmwareUpdateFailed -> statusDiagnosticEvents.firmwareUpdatePerformed(false)
            else -> Unit
        }
    }
}
