/*
 * Mirrors a Boolean flow onto the restart reminder by choosing, for each emission, one of two
 * reminder events passed in through the constructor and handing it to the view model.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class AccessibilityPermissionsRestartReminderCollector(
    private val viewModel: AvatarViewModelImpl,
    private val accessibilityPermissionsRestartReminderShow: SoloAvatarEvent.AccessibilityPermissionsRestartReminder,
    private val accessibilityPermissionsRestartReminderHide: SoloAvatarEvent.AccessibilityPermissionsRestartReminder,
) : FlowCollector<Boolean> {
    /**
     * Every value produces an event: true sends the show event and false the hide event, and
     * repeated equal values resend the same event.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderShow)
        } else {
            viewModel.onAvatarEvent(accessibilityPermissionsRestartReminderHide)
        }
    }
}
