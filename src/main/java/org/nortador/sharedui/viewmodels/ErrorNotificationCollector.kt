package org.nortador.sharedui.viewmodels

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.utils.capitalize

/**
 * Action to process errors and display a notification for the user
 *
 * @property viewModel model to pass the error notification to
 */
internal class ErrorNotificationCollector(
    private val viewModel: AvatarViewModelImpl,
) : FlowCollector<Pair<String, ErrorNotificationOption?>> {
    /**
     * The pair holds the message and an optional notification option. A null option gives an empty
     * option list.
     */
    override suspend fun emit(value: Pair<String, ErrorNotificationOption?>) {
        // Errors here carry no request id, so a random UUID is made for each one.
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudErrorResponseReceived(
                value.first.capitalize(),
                UUID.randomUUID().toString(),
                errorNotificationOptions = listOfNotNull(value.second),
            ),
        )
        // The chime plays once per error, after the event is passed on.
        viewModel.playChimeUseCase.playErrorChime()
    }
}
