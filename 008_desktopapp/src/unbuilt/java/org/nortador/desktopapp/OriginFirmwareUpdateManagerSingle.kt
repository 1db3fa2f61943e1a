/*
 * Builds an OriginFirmwareUpdateManager from the Koin scope, passing the resolved USBProvider, the
 * string property "datadir" and the FirmwareVersionMetaDataDao in that positional order; the
 * parameters holder is never read.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

internal object OriginFirmwareUpdateManagerSingle : (Scope, ParametersHolder) -> OriginFirmwareUpdateManager {
    override fun invoke(scope: Scope, params: ParametersHolder): OriginFirmwareUpdateManager {
        return OriginFirmwareUpdateManager(
            scope.get<USBProvider>(),
            scope.getProperty<String>("datadir"),
            scope.get<FirmwareVersionMetaDataDao>()
        )
    }
}
