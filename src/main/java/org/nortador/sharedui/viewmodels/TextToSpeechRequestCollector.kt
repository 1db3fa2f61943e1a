/*
 * Turns each text-to-speech play request into a cloud-response avatar event, with the text
 * capitalized and the request id carried over unchanged so the event stays tied to its request.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.utils.capitalize
import org.nortador.sharedui.viewmodels.usecases.TextToSpeechPlayRequest

internal class TextToSpeechRequestCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<TextToSpeechPlayRequest> {
    override suspend fun emit(value: TextToSpeechPlayRequest) {
        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudResponseReceived(
                message = value.text.capitalize(),
                requestId = value.requestId,
            ),
        )
    }
}
