/*
 * Builds the one-shot macOS startup item hook from the
 * ObserveMacOsStartupItemNotificationUseCaseImpl bound in the scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.startup.impl.SetMacOsStartupItemOneShotHook
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl

internal object SetMacOsStartupItemOneShotHookDefinition :
    (Scope, ParametersHolder) -> SetMacOsStartupItemOneShotHook {
  override fun invoke(scope: Scope, parameters: ParametersHolder): SetMacOsStartupItemOneShotHook {
    // The declared type makes the concrete implementation class the lookup key, so a binding
    // registered only under some other type would not match.
    val observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCaseImpl =
      scope.get()
    return SetMacOsStartupItemOneShotHook(observeMacOsStartupItemNotificationUseCase)
  }
}
