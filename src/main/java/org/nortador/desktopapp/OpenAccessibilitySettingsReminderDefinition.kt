/*
 * Builds the accessibility-settings opener for Koin by picking a platform implementation from
 * HostOS.hostOs. It wraps that implementation in OpenAccessibilitySettingsReminderDecorator
 * together with the scope's restart-reminder use case. Windows and macOS get openers backed by
 * DesktopWrapper, and every other host gets OpenAccessibilitySettingsDummy. Parameters are
 * ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsDummy
import org.nortador.desktopapp.view.javafx.adapters.OpenAccessibilitySettingsReminderDecorator
import org.nortador.desktopapp.view.javafx.adapters.OpenMacAccessibilitySettings
import org.nortador.desktopapp.view.javafx.adapters.OpenWindowsAccessibilitySettings
import org.nortador.desktopapp.view.wrapper.DesktopWrapper
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenAccessibilitySettings

internal object OpenAccessibilitySettingsReminderDefinition :
    (Scope, ParametersHolder) -> OpenAccessibilitySettingsReminderDecorator {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenAccessibilitySettingsReminderDecorator {
        // The else branch makes the when total, so any host other than Windows or macOS still
        // yields an OpenAccessibilitySettings. The dummy is handed the host value that selected
        // it.
        val openAccessibilitySettings: OpenAccessibilitySettings = when (HostOS.hostOs) {
            OS.Windows -> OpenWindowsAccessibilitySettings(scope.get<DesktopWrapper>())
            OS.MacOS -> OpenMacAccessibilitySettings(scope.get<DesktopWrapper>())
            else -> OpenAccessibilitySettingsDummy(HostOS.hostOs)
        }
        return OpenAccessibilitySettingsReminderDecorator(
            openAccessibilitySettings,
            scope.get<AccessibilityPermissionsRestartReminderUseCase>()
        )
    }
}
