/*
 * Builds the SetMacOsStartupItemOneShotHook, giving it the macOS startup item notification use
 * case.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl

internal object SetMacOsStartupItemOneShotHookFactory :
    Function2<Scope, ParametersHolder, SetMacOsStartupItemOneShotHook> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): SetMacOsStartupItemOneShotHook {
        // The dependency is requested by the concrete
        // ObserveMacOsStartupItemNotificationUseCaseImpl class, so Koin must be able to resolve
        // that exact type.
        return SetMacOsStartupItemOneShotHook(
            observeMacOsStartupItemNotificationUseCase =
            scope.get<ObserveMacOsStartupItemNotificationUseCaseImpl>(),
        )
    }
}
