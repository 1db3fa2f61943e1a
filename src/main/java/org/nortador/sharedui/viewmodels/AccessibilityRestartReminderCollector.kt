/*
 * Turns each Boolean from the flow into one of the two event instances given to the constructor
 * and passes it to the view model. True selects the show event and false selects the hide event.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Maps accessibility-permission-restart state to [SoloAvatarEvent.AccessibilityPermissionsRestartReminder] events.
 */
internal class AccessibilityRestartReminderCollector(
    private val viewModel: AvatarViewModelImpl,
    private val accessibilityPermissionsRestartReminderShow: SoloAvatarEvent.AccessibilityPermissionsRestartReminder,
    private val accessibilityPermissionsRestartReminderHide: SoloAvatarEvent.AccessibilityPermissionsRestartReminder
) : FlowCollector<Boolean> {
    /**
     * Each emitted value produces exactly one onAvatarEvent call. Repeated values are not filtered
     * here, so a second true sends the show event again.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderShow)
        } else {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderHide)
        }
    }
}
