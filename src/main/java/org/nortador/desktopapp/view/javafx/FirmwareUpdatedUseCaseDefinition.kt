/*
 * Acts as a Koin definition whose invoke gathers three collaborators from the scope (the
 * FirmwareUpdateService, the FirmwareUpdateManager and the USBProvider) and passes them in that
 * order to FirmwareUpdatedUseCaseImpl.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.usb.USBProvider
import org.nortador.desktopapp.service.FirmwareUpdateService
import org.nortador.desktopapp.service.rcu.FirmwareUpdateManager
import org.nortador.desktopapp.view.javafx.adapters.FirmwareUpdatedUseCaseImpl

internal object FirmwareUpdatedUseCaseDefinition : (Scope, ParametersHolder) -> FirmwareUpdatedUseCaseImpl {
    /**
     * The parameters holder is not consulted here.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): FirmwareUpdatedUseCaseImpl {
        return FirmwareUpdatedUseCaseImpl(scope.get<FirmwareUpdateService>(), scope.get<FirmwareUpdateManager>(), scope.get<USBProvider>())
    }
}
