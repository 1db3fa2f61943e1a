/*
 * Wraps the app restart as a no-argument callback: invoking it calls the view model's
 * restartAppFunction, and any throwable raised there is caught.
 */
package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

private class AccessibilityPermissionsRestartReminderShow(
    private val scope: CoroutineScope,
    private val viewModel: AvatarViewModelImpl,
    private val accessibilityPermissionsRestartFailed: SoloAvatarEvent.AccessibilityPermissionsRestartReminder
) : () -> Unit {
    override fun invoke() {
        viewModel.run {
            // runCatching catches every throwable, so a failed restart never propagates to the
            // caller; instead the supplied reminder event goes to the view model.
            scope.runCatching { restartAppFunction() }
                .onFailure {
                    onAvatarEvent(accessibilityPermissionsRestartFailed)
                }
        }
    }
}
