/*
 * Turns each reminder request into one cloud notification event on the avatar view model. The
 * reminder text goes through capitalize, the timestamp is fixed at -1, and the options come from
 * the reminder's link.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.NortadorOption
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.ReminderRequest

/**
 * Internal collector for handling reminder events.
 */
internal class ReminderCollector(
    private val viewModel: AvatarViewModelImpl,
    private val scope: CoroutineScope
) : FlowCollector<ReminderRequest> {
    /**
     * The options list holds "Open" first and then "Dismiss". A reminder with a null reminderLink
     * gives only the Dismiss option. Open receives the scope, the view model and the whole
     * reminder, while Dismiss receives only the view model.
     */
    override suspend fun emit(reminder: ReminderRequest) {
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudNotificationReceived(
                message = capitalize(reminder.text),
                timestamp = -1L,
                // "Open" is only offered when the reminder carries a link
                options = listOfNotNull(reminder.reminderLink?.let {
                    NortadorOption(
                        text = "Open",
                        onClick = OpenReminderAction(
                            scope,
                            viewModel,
                            reminder
                        )
                    )
                }, NortadorOption(
                    text ="Dismiss",
                    onClick = DismissReminderAction(viewModel)
                ))
            )
        )
    }
}
