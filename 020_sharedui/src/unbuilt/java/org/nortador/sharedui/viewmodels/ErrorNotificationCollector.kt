/*
 * Forwards each emitted message and optional error option to the avatar view model as a cloud
 * error event, then plays the error chime.
 */
package org.nortador.sharedui.viewmodels

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.ErrorNotificationOption
import org.nortador.sharedui.utils.capitalize

private class ErrorNotificationCollector(
    private val viewModel: AvatarViewModelImpl
) : FlowCollector<Pair<String, ErrorNotificationOption?>> {
    override suspend fun emit(titleAndOption: Pair<String, ErrorNotificationOption?>) {
        val title = titleAndOption.first.capitalize()
        // A new random token is made for every emission, so repeated identical messages still
        // carry different tokens.
        val requestId = UUID.randomUUID().toString()
        // A null option yields an empty list; otherwise the option becomes a one-element list.
        val option = titleAndOption.second?.let {
            listOf(it)
        } ?: run { emptyList() }

        viewModel.onAvatarEvent(
            BaseAvatarEvent.CloudErrorResponseReceived(
                errMsg = title,
                token = requestId,
                options = option
            )
        )
        viewModel.playChimeUseCase.playErrorChime()
    }
}
