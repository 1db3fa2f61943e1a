/*
 * Koin definition function that builds a BuzzRemoteUseCaseImpl from the RCUService and
 * DeviceDataDao bound in the scope.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.RCUService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.view.javafx.adapters.BuzzRemoteUseCaseImpl

internal object BuzzRemoteUseCaseSingle : (Scope, ParametersHolder) -> BuzzRemoteUseCaseImpl {
    /**
     * Both dependencies are resolved eagerly here, and the parameters holder is not read.
     */
    override fun invoke(scope: Scope, it: ParametersHolder) =
        BuzzRemoteUseCaseImpl(scope.get<RCUService>(), scope.get<DeviceDataDao>())
}
