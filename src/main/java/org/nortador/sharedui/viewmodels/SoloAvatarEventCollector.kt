/*
 * Passes each SoloAvatarEvent from a flow unchanged to the view model's onAvatarEvent, in the
 * order the flow emits them.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class SoloAvatarEventCollector(
  private val viewModel: AvatarViewModelImpl
) : FlowCollector<SoloAvatarEvent> {
  override suspend fun emit(value: SoloAvatarEvent) {
    viewModel.onAvatarEvent(value)
  }
}
