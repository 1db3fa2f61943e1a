/*
 * Turns each user transcription into a transcript-received avatar event, with the transcript
 * capitalized and its request id passed through unchanged, mirroring the cloud-response collector
 * for the user's side.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

internal class UserTranscriptCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<UserTranscription> {
    override suspend fun emit(value: UserTranscription) {
        viewModel.onAvatarEvent(
            BaseAvatarEvent.UserTranscriptReceived(
                transcript = value.transcript.capitalize(),
                requestId = value.requestId,
            ),
        )
    }
}
