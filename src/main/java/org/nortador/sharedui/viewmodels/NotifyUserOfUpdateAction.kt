package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Action to process application updates through [ApplicationUpdatedUseCase] and display a notification
 * for the user
 *
 * @property applicationUpdatedUseCase use case that provides the Flow to check for updates
 * @property viewModel model to pass the updated notification to
 */
internal class NotifyUserOfUpdateAction(
    private val applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    private val viewModel: AvatarViewModelImpl,
    private val statusDiagnosticEvents: StatusDiagnosticEvents,
) {
    /**
     * Add the flow to listen to the update application result and update [viewModel]
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends for as long as the update flow emits. Each true value raises the success event,
        // and false values are ignored.
        applicationUpdatedUseCase.notifyUserOfUpdate.collect {
            if (it) {
                viewModel.onAvatarEvent(SoloAvatarEvent.SoftwareUpdateSuccess)
                // Marked as notified only after the avatar event has been raised, and before the
                // diagnostic record.
                applicationUpdatedUseCase.userNotifiedOfUpdate()
                statusDiagnosticEvents.updatePerformed()
            }
        }
    }
}
