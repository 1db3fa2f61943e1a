package org.nortador.desktopapp.service

interface MsixInstallationInformation {
    suspend fun getInstallationType(): InstallationType
}

enum class InstallationType { WrongOs, NotInstalled, InstalledNotAutoUpdatable, InstalledAutoUpdatable }
