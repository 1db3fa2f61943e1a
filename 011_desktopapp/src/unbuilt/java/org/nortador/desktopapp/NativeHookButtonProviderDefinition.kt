/*
 * Supplies Koin with a NativeHookButtonProvider wired to a key-stroke mapper, a key event
 * dispatcher and the accessibility permissions restart reminder, all resolved from the calling
 * scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.KeyEventDispatcher
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.NativeHookButtonProvider
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase

internal object NativeHookButtonProviderDefinition :
    (Scope, ParametersHolder) -> NativeHookButtonProvider {
    /**
     * Every call builds a new provider; if any of the three dependencies has no definition in the
     * scope, scope.get throws before construction.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): NativeHookButtonProvider {
        // The remaining constructor parameters keep their defaults.
        return NativeHookButtonProvider(
            strokeToKeyCodeMapper = scope.get<KeyStrokeToKeyCodeMapper>(),
            keyEventDispatcher = scope.get<KeyEventDispatcher>(),
            restartReminderUseCase = scope.get<AccessibilityPermissionsRestartReminderUseCase>()
        )
    }
}
