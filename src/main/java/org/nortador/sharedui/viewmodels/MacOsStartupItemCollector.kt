/*
 * Collects a Boolean flow and forwards only true values to the view model as the macOS startup
 * item message.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Shows [SoloAvatarEvent.MacOsStartupItemMessage] whenever the flow emits `true`.
 */
internal class MacOsStartupItemCollector(
    private val viewModel: AvatarViewModelImpl,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values send nothing, so nothing here hides a message that is already shown.
        if (value) {
            viewModel.onAvatarEvent(SoloAvatarEvent.MacOsStartupItemMessage)
        }
    }
}
