/*
 * Creates an ObserveAccessibilityPermissionsUseCaseImpl for Koin, taking AccessibilityPermissions
 * from the scope but giving the use case a coroutine scope of its own rather than one from the
 * container.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.permissions.AccessibilityPermissions
import org.nortador.desktopapp.view.javafx.adapters.ObserveAccessibilityPermissionsUseCaseImpl

internal object ObserveAccessibilityPermissionsDefinition :
    (Scope, ParametersHolder) -> ObserveAccessibilityPermissionsUseCaseImpl {
    /**
     * Each call makes a fresh scope on the Default dispatcher, and its SupervisorJob keeps one
     * failed child from cancelling the others.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ) = ObserveAccessibilityPermissionsUseCaseImpl(
        accessibilityPermissions = scope.get<AccessibilityPermissions>(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    )
}
