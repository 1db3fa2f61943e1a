/*
 * Chooses the update companion by host operating system whenever Koin resolves it: macOS and
 * Windows get the native implementation, and Linux gets the dummy one.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.UpdateServiceCompanion
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionConveyorNativeImpl
import org.nortador.desktopapp.service.impl.UpdateServiceCompanionDummyImpl

internal object UpdateServiceCompanionFactory : (Scope, ParametersHolder) -> UpdateServiceCompanion {
    override fun invoke(scope: Scope, parameters: ParametersHolder): UpdateServiceCompanion {
        // This when has no else branch and covers MacOS, Windows and Linux, so a new OS value
        // stops this from compiling until it is handled here.
        return when (HostOS.hostOs) {
            OS.MacOS -> UpdateServiceCompanionConveyorNativeImpl(true)
            OS.Windows -> UpdateServiceCompanionConveyorNativeImpl(
                isMac = false,
                isInstalledNotAutoUpdatable =
                lazy {
                    // This runs only on the first read of the lazy value, and the result is then
                    // cached. runBlocking blocks the reading thread until the MSIX installation
                    // type returns.
                    runBlocking {
                        scope.get<MsixInstallationInformationImpl>().getInstallationType() == InstallationType.InstalledNotAutoUpdatable
                    }
                },
            )
            OS.Linux -> UpdateServiceCompanionDummyImpl()
        }
    }
}
