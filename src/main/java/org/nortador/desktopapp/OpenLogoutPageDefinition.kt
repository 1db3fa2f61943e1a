/*
 * Builds an OpenLogoutPageImpl whose desktop wrapper and OAuth2 helper are both resolved from the
 * Koin scope when invoke runs.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenLogoutPageImpl

private object OpenLogoutPageDefinition{
    operator fun invoke(scope: Scope, parameters: ParametersHolder) =
        OpenLogoutPageImpl(
            desktopWrapper = scope.get(),
            oAuth2Helper = scope.get()
        )
}
