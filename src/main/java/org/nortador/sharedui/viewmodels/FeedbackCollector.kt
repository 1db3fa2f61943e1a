/*
 * Forwards each feedback event to the avatar view model as a cloud response event, copying its
 * message and request id unchanged.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.FeedbackEvent

/**
 * Internal collector for handling feedback events.
 */
internal class FeedbackCollector(
    private val viewModel: AvatarViewModelImpl
) : FlowCollector<FeedbackEvent> {
    override suspend fun emit(feedback: FeedbackEvent) {
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                message = feedback.message,
                requestId = feedback.requestId
            )
        )
    }
}
