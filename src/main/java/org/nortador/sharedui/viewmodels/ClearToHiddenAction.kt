/*
 * A no-argument callback that sends ClearToHidden to the view model each time it is invoked.
 */
package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent

internal class ClearToHiddenAction(
  private val viewModel: AvatarViewModelImpl
) : () -> Unit {
  override fun invoke() {
    viewModel.onAvatarEvent(BaseAvatarEvent.ClearToHidden)
  }
}
