/*
 * Builds a ChangeRegionUseCaseImpl as a Koin definition function, resolving all five constructor
 * dependencies from the supplied scope each time it is invoked. The parameters holder is ignored,
 * so callers cannot override any of these dependencies.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.view.javafx.adapters.ChangeRegionUseCaseImpl
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage

internal object ChangeRegionUseCaseSingle : (Scope, ParametersHolder) -> ChangeRegionUseCaseImpl {
    /**
     * Dependencies are fetched in constructor order, and scope.get throws if any binding is
     * missing, so no instance is created.
     */
    override fun invoke(scope: Scope, it: ParametersHolder) =
        ChangeRegionUseCaseImpl(
            scope.get<OpenLogoutPage>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<PreferencesFileStorage>(),
            scope.get<RestartFunction>(),
            scope.get<ObserveRestartErrorUseCase>()
        )
}
