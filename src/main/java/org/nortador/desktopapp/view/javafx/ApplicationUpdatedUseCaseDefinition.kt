/*
 * Builds an ApplicationUpdatedUseCaseImpl for Koin around the scope's UpdateService, the same
 * dependency type the update-available definition looks up, so both receive whatever that
 * registration provides.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.UpdateService
import org.nortador.desktopapp.view.javafx.adapters.ApplicationUpdatedUseCaseImpl

internal object ApplicationUpdatedUseCaseDefinition : (Scope, ParametersHolder) -> ApplicationUpdatedUseCaseImpl {
    override fun invoke(scope: Scope, params: ParametersHolder): ApplicationUpdatedUseCaseImpl {
        return ApplicationUpdatedUseCaseImpl(scope.get<UpdateService>())
    }
}
