package org.nortador.desktopapp.view.javafx.adapters

import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

/**
 * Opens the settings, then keeps the restart reminder up: the keyboard hook only works after a restart.
 */
class OpenAccessibilitySettingsReminderDecorator(
    private val wrapped: OpenAccessibilitySettings,
    private val reminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
) : OpenAccessibilitySettings {
    override fun invoke() {
        wrapped.invoke()
        reminderUseCase.keyboardHookRegistrationFailed(failed = true)
    }
}
