/*
 * Supplies a Koin definition for USBProviderImpl as a stateless function object that takes a scope
 * and parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.usb.NortadorDeviceRegistry
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.coresdk.usb.impl.USBProviderImpl
import org.nortador.desktopapp.storage.DeviceDataDao

/**
 * The declared result is the concrete USBProviderImpl rather than an interface.
 */
internal object USBProviderFactory : (Scope, ParametersHolder) -> USBProviderImpl {
    /**
     * The last two arguments use untyped get, so their types are inferred from the constructor's
     * fifth and sixth parameters, and changing those parameter types changes what gets resolved.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): USBProviderImpl {
        // Each call builds a new USBProviderImpl from six dependencies resolved from the scope.
        // Parameters are ignored.
        return USBProviderImpl(
            scope.get<PeerIdProvider>(),
            scope.get<DeviceDataDao>(),
            scope.get<USBDriverInstaller>(),
            scope.get<NortadorDeviceRegistry>(),
            scope.get(),
            scope.get()
        )
    }
}
