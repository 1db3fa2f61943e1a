/*
 * Turns remote-control events into avatar events: back and overlay presses map to fixed events,
 * with the overlay also playing a menu chime, and ignored-button presses become one of two
 * injected events chosen by login state.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

/**
 * The two injected events are sent as given, so the same instances are reused on every ignored
 * press.
 */
internal class IgnoredButtonCollector(
  private val viewModel: AvatarViewModelImpl,
  private val ignoredButtonPressedLoggedOut: SoloAvatarEvent.IgnoredButtonPressedLoggedOut,
  private val ignoredButtonPressedInvalidSubscription: SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription
) : FlowCollector<RCUEvent> {
  override suspend fun emit(value: RCUEvent) {
    when {
      // Each branch requires both the button and a ButtonPressed event, so other event kinds for
      // these buttons fall through to the else branch.
      value.button == RCUButton.BACK && value is RCUEvent.ButtonPressed -> viewModel.onAvatarEvent(BaseAvatarEvent.BackButtonPressed)

      value.button == RCUButton.OVERLAY && value is RCUEvent.ButtonPressed -> {
        viewModel.onAvatarEvent(BaseAvatarEvent.OverlayButtonPressed)
        // The chime plays after the overlay event has been reported.
        viewModel.playChimeUseCase.playMenuChime()
      }

      value.button == RCUButton.IGNORED && value is RCUEvent.ButtonPressed -> {
        // Login state is read from its current value at press time: when logged out the logged-out
        // event is sent, otherwise the invalid-subscription event.
        viewModel.onAvatarEvent(
          if (!viewModel.observeLoginState.loginState.value.isLoggedIn()) {
            ignoredButtonPressedLoggedOut
          } else {
            ignoredButtonPressedInvalidSubscription
          }
        )
      }

      else -> {
        // Other events are ignored.
      }
    }
  }
}
