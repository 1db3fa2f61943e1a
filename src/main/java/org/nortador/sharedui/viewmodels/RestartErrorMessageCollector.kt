package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 *  Collector for the RestartErrorMessage flag.
 *  This FlowCollector converts the signal to an event and submits it to the
 *  onAvatarEvent function of the VM.
 */
class RestartErrorMessageCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value is dropped, so clearing the flag never raises or dismisses the message.
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.RestartErrorMessage)
        }
    }
}
