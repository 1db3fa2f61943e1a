/*
 * Collects the update-notification flow and, on each true value, raises the software-update
 * success event on the view model and then tells the use case that the user was notified.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase

/** Sends a notification on software update. **/
private class NotifyUserOfUpdateBlock(
    private val applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    private val viewModel: AvatarViewModelImpl
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        applicationUpdatedUseCase.notifyUserOfUpdate
            .collect { notifyUserOfUpdate ->
                if (notifyUserOfUpdate) {
                    viewModel.onAvatarEvent(SoloAvatarEvent.SoftwareUpdateSuccess)
                    applicationUpdatedUseCase.userNotifiedOfUpdate()
                }
            }
    }
}
