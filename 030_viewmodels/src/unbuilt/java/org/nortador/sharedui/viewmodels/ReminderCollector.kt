/*
 * Turns each incoming reminder into a cloud notification on the avatar, with the reminder text
 * capitalized as its title. The options it offers are "Open" when the reminder has a link, plus
 * "Dismiss". The notification event is posted first and the menu chime is played after it.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

internal class ReminderCollector<T>(
    private val scope: CoroutineScope,
    private val viewModel: AvatarViewModelImpl
) : FlowCollector<ReminderRequest> {

    /**
     * The flow calls this once per reminder, and each call finishes before the next value is
     * handled.
     */
    override suspend fun emit(reminder: ReminderRequest) {

        val title = reminder.text.capitalize()

        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudNotificationReceived(
                title = title,
                iconSize = -1,
                options = listOf(
                    // "Open" is only offered when the reminder carries a link
                    if (reminder.reminderLink != null) {
                        NortadorOption(
                            title = "Open",
                        ) {
                            // Any exception from openReminderLink is caught here so the option
                            // callback does not throw; the error chime then plays in a coroutine
                            // launched on scope.
                            runCatching {
                                viewModel.openReminderLink.invoke(reminder.reminderLink!!)
                            }.onFailure {
                                scope.launch {
                                    viewModel.playChimeUseCase.playErrorChime()
                                }
                            }
                        }
                    } else null,
                    NortadorOption(
                        title = "Dismiss",
                    ) {
                        // Dismissing hides the avatar by sending ClearToHidden.
                        viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
                    }
                ).filterNotNull()
            )
        )
        viewModel.playChimeUseCase.playMenuChime()
    }

}
