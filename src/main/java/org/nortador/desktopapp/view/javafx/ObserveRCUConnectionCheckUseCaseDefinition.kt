/*
 * Acts as the Koin definition for ObserveRCUConnectionCheckUseCaseImpl and hands it the
 * RCUConnectionCheckService resolved from the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.RCUConnectionCheckService
import org.nortador.desktopapp.view.javafx.adapters.ObserveRCUConnectionCheckUseCaseImpl

internal object ObserveRCUConnectionCheckUseCaseDefinition : (Scope, ParametersHolder) -> ObserveRCUConnectionCheckUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ObserveRCUConnectionCheckUseCaseImpl {
        // The service is looked up on each invoke, so it must be registered before this definition
        // is first requested.
        return ObserveRCUConnectionCheckUseCaseImpl(scope.get<RCUConnectionCheckService>())
    }
}
