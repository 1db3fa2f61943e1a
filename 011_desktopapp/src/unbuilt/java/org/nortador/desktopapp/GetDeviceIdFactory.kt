/*
 * Creates GetDeviceId from the device data DAO and the GetHostName use case, both looked up in the
 * Koin scope passed as koinScope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.device.GetHostName
import org.nortador.desktopapp.storage.DeviceDataDao

internal object GetDeviceIdFactory : (Scope, ParametersHolder) -> GetDeviceId {
    /**
     * The parameter holder is ignored.
     */
    override fun invoke(koinScope: Scope, params: ParametersHolder): GetDeviceId {
        val settingsRepo = koinScope.get<DeviceDataDao>()
        val getHostName = koinScope.get<GetHostName>()
        return GetDeviceId(settingsRepo, getHostName)
    }
}
