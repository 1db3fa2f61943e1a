/*
 * Turns a Boolean flow into avatar events: each true emission sends the macOS startup-item message
 * to the view model, and false emissions are ignored.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class MacOsStartupItemCollector(private val viewModel: AvatarViewModelImpl) :
    FlowCollector<Boolean> {
    override suspend fun emit(addToStartupItems: Boolean) {
        if (addToStartupItems) {
            viewModel.onAvatarEvent(SoloAvatarEvent.MacOsStartupItemMessage)
        }
    }
}
