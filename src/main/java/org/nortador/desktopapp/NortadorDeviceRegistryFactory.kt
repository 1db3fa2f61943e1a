/*
 * Builds a new NortadorDeviceRegistryImpl on every call, passing only the applicationConfig of the
 * StageConfig resolved from the given scope; parameters are ignored.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl

internal object NortadorDeviceRegistryFactory : (Scope, ParametersHolder) -> NortadorDeviceRegistryImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): NortadorDeviceRegistryImpl {
        return NortadorDeviceRegistryImpl(scope.get<StageConfig>().applicationConfig)
    }
}
