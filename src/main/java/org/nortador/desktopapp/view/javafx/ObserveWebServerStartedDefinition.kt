/*
 * Gives Koin a definition function that builds an ObserveWebServerStartedUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.ObserveWebServerStartedUseCaseImpl

internal object ObserveWebServerStartedDefinition : (Scope, ParametersHolder) -> ObserveWebServerStartedUseCaseImpl {
    /**
     * Scope and parameters go unused, and every call constructs a new instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = ObserveWebServerStartedUseCaseImpl()
}
