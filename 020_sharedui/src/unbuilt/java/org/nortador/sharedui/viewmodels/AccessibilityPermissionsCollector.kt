/*
 * Reacts to each accessibility-permission value in two steps. It first records the value in the
 * view model's shared error state. It then sends an avatar event carrying a fixed message and an
 * action that opens the settings.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

internal class AccessibilityPermissionsCollector(
    private val viewModel: StatusViewModelImpl
) : FlowCollector<Boolean> {
    override suspend fun emit(accessibilityPermissionsAreGranted: Boolean) {
        // The flag is the inverse of the incoming value, so a denied permission (false) sets
        // isRoboticErrorShows to true.
        viewModel._errorState.update {
            it.copy(
                isRoboticErrorShows = !accessibilityPermissionsAreGranted
            )
        }
        val errorText =
            "Accessibility services access needed to control this computer. Please enable, then restart the app."
        // The event is sent for granted and denied values alike, and isEnabled tells the receiver
        // which case applies.
        val accessibilityPermissions = SoloAvatarEvent.AccessibilityPermissionsHasChanged(
            errorMessage = errorText,
            isEnabled = accessibilityPermissionsAreGranted,
            action = viewModel.openAccessibilitySettings::invoke
        )
        viewModel.emitAvatarEvent(accessibilityPermissions)
    }
}
