package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

/**
 *  Collector for the UserTranscription flow.
 *  This FlowCollector converts the transcript to an event and submits it to the
 *  onAvatarEvent function of the VM.
 *  In addition capitalize the first letter of the transcript.
 */
class UserTranscriptCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<UserTranscription> {
    /**
     * Only the transcript text is altered; the requestId passes through unchanged so the event
     * stays matched to its request.
     */
    override suspend fun emit(value: UserTranscription) =
        viewModel.onAvatarEvent(
            BaseAvatarEvent.UserTranscriptReceived(value.transcript.capitalize(), value.requestId)
        )
}
