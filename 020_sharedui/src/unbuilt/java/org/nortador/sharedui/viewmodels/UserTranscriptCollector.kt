/*
 * Forwards each user transcription from a flow to the view model as a UserTranscriptReceived
 * event, with the transcript capitalized and its request id kept.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.UserTranscription

internal class UserTranscriptCollector(
  private val viewModel: AvatarViewModelImpl
) : FlowCollector<UserTranscription> {
  override suspend fun emit(value: UserTranscription) {
    // Flow collection is sequential, so each transcript is handled before the next arrives.
    viewModel.onAvatarEvent(
      BaseAvatarEvent.UserTranscriptReceived(
        userTranscript = value.transcript.capitalize(),
        requestId = value.requestId
      )
    )
  }
}
