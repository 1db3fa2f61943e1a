package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent

/**
 * Action to process feedback event
 *
 * @property viewModel model to pass the updated notification to
 */
internal class FeedbackEventCollector(
    private val viewModel: AvatarViewModelImpl,
) : FlowCollector<FeedbackEvent> {
    /**
     * Each feedback event becomes a cloud response on the view model, keeping its request id so
     * the reply stays tied to that request.
     */
    override suspend fun emit(value: FeedbackEvent) {
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                value.message,
                requestId = value.requestId,
            ),
        )
    }
}
