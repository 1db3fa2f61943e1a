/*
 * Koin definition that builds OpenInstallDriverImpl and hands it the USB driver installer resolved
 * from the given scope.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenInstallDriverImpl

internal object OpenInstallDriverDefinition : (Scope, ParametersHolder) -> OpenInstallDriverImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenInstallDriverImpl =
        scope.run {
            // The installer is resolved while invoke runs, so invoke fails if the scope has no
            // definition for its type.
            OpenInstallDriverImpl(
                usbDriverInstaller = get()
            )
        }
}
