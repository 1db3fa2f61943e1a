/*
 * Creates the accessibility-permission observer from the AccessibilityPermissions resolved in Koin
 * and a new coroutine scope bound to the main dispatcher.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl

internal object ObserveAccessibilityPermissionsUseCaseFactory : (Scope, ParametersHolder) -> ObserveAccessibilityPermissionsUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ObserveAccessibilityPermissionsUseCaseImpl {
        val accessibilityPermissions = scope.get<AccessibilityPermissions>()
        // Dispatchers.Main needs a main-dispatcher module on the classpath; without one, using
        // this scope throws IllegalStateException.
        return ObserveAccessibilityPermissionsUseCaseImpl(accessibilityPermissions,
            CoroutineScope(Dispatchers.Main)
        )
    }
}
