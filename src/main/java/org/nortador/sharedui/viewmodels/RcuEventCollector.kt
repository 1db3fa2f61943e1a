/*
 * Routes remote-control button presses to avatar events: back and overlay map to fixed events,
 * overlay also playing the menu chime, and an ignored button sends one of two events supplied at
 * construction. Non-press events and other buttons fall through unhandled.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.viewmodels.usecases.RCUButton
import org.nortador.sharedui.viewmodels.usecases.RCUEvent
import org.nortador.sharedui.viewmodels.usecases.isLoggedIn

internal class RcuEventCollector(
    private val viewModel: AvatarViewModelImpl,
    private val ignoredButtonPressedLoggedOut: SoloAvatarEvent.IgnoredButtonPressedLoggedOut,
    private val ignoredButtonPressedInvalidSubscription: SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription,
) : FlowCollector<RCUEvent> {
    override suspend fun emit(value: RCUEvent) {
        if (value.button == RCUButton.BACK && value is RCUEvent.ButtonPressed) {
            viewModel.onAvatarEvent(BaseAvatarEvent.BackButtonPressed)
        } else if (value.button == RCUButton.OVERLAY && value is RCUEvent.ButtonPressed) {
            viewModel.onAvatarEvent(BaseAvatarEvent.OverlayButtonPressed)
            viewModel.playChimeUseCase.playMenuChime()
        } else if (value.button == RCUButton.IGNORED && value is RCUEvent.ButtonPressed) {
            // Reads the login state's current value at press time: a logged-out user gets the
            // logged-out event, and any logged-in user the invalid-subscription one.
            if (!viewModel.observeLoginState.loginState.value.isLoggedIn()) {
                viewModel.onAvatarEvent(ignoredButtonPressedLoggedOut)
            } else {
                viewModel.onAvatarEvent(ignoredButtonPressedInvalidSubscription)
            }
        }
    }
}
