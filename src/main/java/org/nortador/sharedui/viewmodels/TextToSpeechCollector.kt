/*
 * Turns each text-to-speech play request into a CloudResponseReceived event for the view model,
 * with the text capitalized and the request id carried over unchanged.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

internal class TextToSpeechCollector(
  private val viewModel: AvatarViewModelImpl
) : FlowCollector<TextToSpeechPlayRequest> {
  override suspend fun emit(value: TextToSpeechPlayRequest) {
    viewModel.onAvatarEvent(
      BaseAvatarEvent.CloudResponseReceived(
        message = value.text.capitalize(),
        requestId = value.requestId
      )
    )
  }
}
