/*
 * Provides the MSIX installation information for Koin. It needs no dependencies, and the Windows
 * update companion resolves it lazily.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl

internal object MsixInstallationInformationFactory : (Scope, ParametersHolder) -> MsixInstallationInformationImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MsixInstallationInformationImpl =
        MsixInstallationInformationImpl()
}
