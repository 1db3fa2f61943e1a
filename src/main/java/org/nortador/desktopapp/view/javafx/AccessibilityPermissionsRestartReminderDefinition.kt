/*
 * Gives Koin a definition function that creates an
 * AccessibilityPermissionsRestartReminderUseCaseImpl with no dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.AccessibilityPermissionsRestartReminderUseCaseImpl

internal object AccessibilityPermissionsRestartReminderDefinition :
    (Scope, ParametersHolder) -> AccessibilityPermissionsRestartReminderUseCaseImpl {
    /**
     * Neither argument is read, and each call returns a new instance.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ) = AccessibilityPermissionsRestartReminderUseCaseImpl()
}
