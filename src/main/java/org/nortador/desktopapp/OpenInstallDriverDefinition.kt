/*
 * Koin definition whose invoke wraps the scope's USBDriverInstaller in a newly constructed
 * OpenInstallDriverImpl on each call. Resolution parameters are not used.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBDriverInstaller
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl

internal object OpenInstallDriverDefinition : (Scope, ParametersHolder) -> OpenInstallDriverImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenInstallDriverImpl =
        OpenInstallDriverImpl(scope.get<USBDriverInstaller>())
}
