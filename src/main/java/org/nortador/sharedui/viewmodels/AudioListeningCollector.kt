/*
 * Reacts to a listening flag: on true it calls duck, plays the listening-start chime, then reports
 * AudioListeningStarted; on false it only reports AudioListeningStopped.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class AudioListeningCollector(
  private val viewModel: AvatarViewModelImpl
) : FlowCollector<Boolean> {
  override suspend fun emit(listening: Boolean) {
    if (listening) {
      with(viewModel) {
        duckUseCase.duck()
        playChimeUseCase.playListeningStartChime()
        onAvatarEvent(BaseAvatarEvent.AudioListeningStarted)
      }
    } else {
      viewModel.onAvatarEvent(BaseAvatarEvent.AudioListeningStopped)
    }
  }
}
