package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.storage.modernimpl.DeviceDataDaoModernImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage

internal object DeviceDataDaoModernImplFactory :
    (Scope, ParametersHolder) -> DeviceDataDaoModernImpl {

    /**
     * Device data is persisted through PreferencesFileStorage, which the scope must provide before
     * this resolves.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceDataDaoModernImpl {
        return DeviceDataDaoModernImpl(
            scope.get<PreferencesFileStorage>()
        )
    }
}
