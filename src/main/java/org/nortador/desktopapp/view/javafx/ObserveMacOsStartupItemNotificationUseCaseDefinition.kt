/*
 * Provides Koin with a definition for ObserveMacOsStartupItemNotificationUseCaseImpl, a class
 * constructed here with no dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveMacOsStartupItemNotificationUseCaseImpl

internal object ObserveMacOsStartupItemNotificationUseCaseDefinition : (Scope, ParametersHolder) -> ObserveMacOsStartupItemNotificationUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ObserveMacOsStartupItemNotificationUseCaseImpl {
        // Neither the scope nor the parameters are used, so this definition needs nothing else
        // registered.
        return ObserveMacOsStartupItemNotificationUseCaseImpl()
    }
}
