package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 *  Collector for the MacOsStartupItemMessage flag.
 *  This FlowCollector converts the signal to an event and submits it to the
 *  onAvatarEvent function of the VM.
 */
class MacOsStartupItemMessageCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only true raises the message; false is ignored, so resetting the flag never hides one
        // already shown.
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.MacOsStartupItemMessage)
        }
    }
}
