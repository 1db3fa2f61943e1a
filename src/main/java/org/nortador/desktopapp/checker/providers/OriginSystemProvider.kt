package org.nortador.desktopapp.checker.providers

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.diagnostics.checkers.SystemData
import org.nortador.diagnostics.checkers.SystemProvider

class OriginSystemProvider(
    private val config: StageConfig,
    private val localizationService: LocalizationService,
    private val deviceDataDao: DeviceDataDao
) : SystemProvider {
    /**
     * A snapshot of the app's version and environment, this machine's system and the current locale.
     */
    override suspend fun provide(): SystemData {
        val os = listOf("os.name", "os.version", "os.arch").joinToString(" ") { System.getProperty(it) }
        return SystemData(
            appVersion = config.applicationConfig.appVersion,
            environment = config.applicationConfig.appEnv.name,
            operatingSystem = os,
            locale = localizationService.localizationContextFlow.value.locale,
            deviceId = deviceDataDao.get().deviceId,
        )
    }
}
