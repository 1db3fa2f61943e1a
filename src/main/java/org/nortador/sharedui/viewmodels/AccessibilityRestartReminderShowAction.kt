package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent

/**
 * Action of the restart reminder: restarts the app via [restartAppFunction].
 *
 * If the restart throws, emit [accessibilityPermissionsRestartFailed].
 */
internal class AccessibilityRestartReminderShowAction(
    private val launchScope: CoroutineScope,
    private val viewModel: AvatarViewModelImpl,
    private val accessibilityPermissionsRestartFailed: SoloAvatarEvent.AccessibilityPermissionsRestartReminder
) : () -> Unit {
    override fun invoke() {
        with(viewModel) {
            // An exception from restartAppFunction is caught here and reported as the
            // restart-failed reminder instead of reaching the caller.
            launchScope.runCatching {
                restartFunction.invoke()
            }.onFailure {
                onAvatarEvent(accessibilityPermissionsRestartFailed)
            }
        }
    }
}
