package org.nortador.desktopapp.view.javafx.adapters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

/**
 * The user is reminded to restart while the keyboard hook could not be registered.
 */
class AccessibilityPermissionsRestartReminderUseCaseImpl : AccessibilityPermissionsRestartReminderUseCase {
    private val failed = MutableStateFlow(false)
    override val notifyUserAccessibilityPermissionsRestartReminder: Flow<Boolean> = failed.asStateFlow()

    override fun keyboardHookRegistrationFailed(failed: Boolean) {
        this.failed.value = failed
    }
}
