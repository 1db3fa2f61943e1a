/*
 * Suspends while it collects update counts. Each count above zero sends the update event to the
 * view model and then records the diagnostic, in that order.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Emits [SoloAvatarEvent.SoftwareUpdateAvailable] (and the matching diagnostic) whenever the
 * provided [ApplicationUpdateAvailableUseCase] reports an update is available.
 */
internal suspend fun AvatarViewModelImpl.observeUpdateAvailable(
    applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    statusDiagnosticEvents: StatusDiagnosticEvents
) {
    // Zero or negative counts send nothing. A count of 3 sends one event and one diagnostic, not
    // one per update.
    applicationUpdateAvailableUseCase.notifyUserOfUpdateAvailable.collect { numberUpdatesAvailable ->
        if (numberUpdatesAvailable > 0) {
            onAvatarEvent(SoloAvatarEvent.SoftwareUpdateAvailable)
            statusDiagnosticEvents.updateAvailable()
        }
    }
}
