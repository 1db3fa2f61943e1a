/*
 * Builds the accessibility-permission observer from the AccessibilityPermissions bound in the
 * scope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl

/**
 * Each invocation makes its own CoroutineScope on Dispatchers.Main, which needs a main dispatcher
 * on the classpath once it is used.
 */
val ObserveAccessibilityPermissionsUseCaseImplFactory: (Scope, ParametersHolder) -> ObserveAccessibilityPermissionsUseCaseImpl = { scope, _ ->
    ObserveAccessibilityPermissionsUseCaseImpl(scope.get<AccessibilityPermissions>(), CoroutineScope(Dispatchers.Main))
}
