/*
 * Maps each listening-state flag to avatar events: a start ducks audio and plays the start chime
 * before the avatar is told, while a stop only sends the stopped event.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class ListeningStateCollector(private val viewModel: AvatarViewModelImpl) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.duckUseCase.duck()
            viewModel.playChimeUseCase.playListeningStartChime()
            viewModel.onAvatarEvent(BaseAvatarEvent.AudioListeningStarted)
        } else {
            viewModel.onAvatarEvent(BaseAvatarEvent.AudioListeningStopped)
        }
    }
}
