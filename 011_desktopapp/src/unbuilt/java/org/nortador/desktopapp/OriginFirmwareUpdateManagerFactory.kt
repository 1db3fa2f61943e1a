/*
 * Builds an OriginFirmwareUpdateManager from the USB provider and firmware metadata DAO in the
 * Koin scope, plus the data directory held as a Koin property.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.rcu.OriginFirmwareUpdateManager
import org.nortador.desktopapp.storage.FirmwareVersionMetaDataDao

internal object OriginFirmwareUpdateManagerFactory : (Scope, ParametersHolder) -> OriginFirmwareUpdateManager {
    override fun invoke(koinScope: Scope, params: ParametersHolder): OriginFirmwareUpdateManager {
        val usbProvider = koinScope.get<USBProvider>()
        // getProperty without a default throws if the "datadir" property was never set on the Koin
        // instance.
        val dataDir = koinScope.getProperty<String>("datadir")
        return OriginFirmwareUpdateManager(
            usbProvider = usbProvider,
            dataDir = dataDir,
            firmwareVersionMetaDataDao = koinScope.get<FirmwareVersionMetaDataDao>()
        )
    }
}
