/*
 * Supplies Koin with a definition for ApplicationUpdateAvaliableUseCaseImpl, which is fed the
 * UpdateService found in the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdateAvaliableUseCaseImpl

internal object ApplicationUpdateAvaliableUseCaseDefinition : (Scope, ParametersHolder) -> ApplicationUpdateAvaliableUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ApplicationUpdateAvaliableUseCaseImpl {
        // scope.get throws a Koin resolution error if no UpdateService is registered, so that
        // service has to be declared wherever this definition is used.
        return ApplicationUpdateAvaliableUseCaseImpl(scope.get<UpdateService>())
    }
}
