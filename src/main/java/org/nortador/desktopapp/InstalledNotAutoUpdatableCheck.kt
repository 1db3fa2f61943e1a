package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl

/** Tells whether the MSIX installation is one that cannot update itself. */
internal class InstalledNotAutoUpdatableCheck internal constructor(
    private val scope: Scope
) {
    /**
     * Looks up the installation information from the scope on each call; every other installation
     * type yields false.
     */
    suspend operator fun invoke(): Boolean {
        return scope.get<MsixInstallationInformationImpl>().getInstallationType() == InstallationType.InstalledNotAutoUpdatable
    }
}
