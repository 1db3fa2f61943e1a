/*
 * Koin definition that assembles OpenSupportInformationPageImpl from three scope-resolved
 * dependencies: stage config, device data DAO and USB provider.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.OpenSupportInformationPageImpl

internal object OpenSupportInformationPageDefinition : (Scope, ParametersHolder) -> OpenSupportInformationPageImpl {
    override fun invoke(scope: Scope, parameter: ParametersHolder): OpenSupportInformationPageImpl =
        scope.run {
            // All three are resolved before the constructor runs, and a missing definition for any
            // one of them makes invoke throw.
            OpenSupportInformationPageImpl(
                stageConfig = get(),
                deviceDataDao = get(),
                usbProvider = get()
            )
        }
}
