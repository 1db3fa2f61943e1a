/*
 * Checks whether the installation type reported by the scope's MsixInstallationInformationImpl is
 * InstalledNotAutoUpdatable. Every other type gives false.
 */
package org.nortador.desktopapp

import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.InstallationType
import org.nortador.desktopapp.service.impl.MsixInstallationInformationImpl

internal suspend fun Scope.isInstalledNotAutoUpdatable(): Boolean {
    return get<MsixInstallationInformationImpl>().getInstallationType() == InstallationType.InstalledNotAutoUpdatable
}
