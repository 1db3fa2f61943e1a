package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.device.GetHostName
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * Builds a new GetDeviceId on each call, backed by the scope's DeviceDataDao and GetHostName.
 */
internal object GetDeviceIdFactory : (Scope, ParametersHolder) -> GetDeviceId {
    override fun invoke(scope: Scope, params: ParametersHolder): GetDeviceId {
        return GetDeviceId(
            scope.get<DeviceDataDao>(),
            scope.get<GetHostName>()
        )
    }
}
