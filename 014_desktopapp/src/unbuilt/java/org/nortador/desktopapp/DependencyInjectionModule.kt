package org.nortador.desktopapp

import io.ktor.client.HttpClient
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.coresdk.rcu.KeyStrokeToKeyCodeMapper
import org.nortador.desktopapp.coresdk.rcu.impl.NemoNativeHookKeyMapper
import org.nortador.desktopapp.coresdk.rcu.impl.SoloNativeHookKeyMapper
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

/**
 * Singletons needed at application startup: storage, migration, localization, logging,
 * configuration and the HTTP client.
 */
val startupModule = module {

    // Storage
    // Singleton: One instance across app
    single<PreferencesFileStorage> { createPreferencesFileStorage(this, it) }
    // Parameters passed to get() reach these factories as "it", but since each is a single, only
    // the first resolution's parameters are used.
    single<SqliteDatabase> { createSqliteDatabase(this, it) }
    single<TokenCredentialsStore> { createTokenCredentialsStore(this, it) } bind TokenCredentialsStore::class

    // Migrator
    // Singleton: One instance across app
    single<PreferencesMigrator> { createPreferencesMigrator(this, it) }

    // Data Access Object. Data interfaces that provide app data.
    // Singleton: One instance across app
    single<LocaleDaoImpl> { createLocaleDao(this, it) } bind LocaleDao::class
    // Requests for RegionDao and RegionDaoImpl return the same instance, so state held by one is
    // seen through the other.
    single<RegionDaoImpl> { createRegionDao(this, it) } bind RegionDao::class

    // Localization initialization
    // Singleton: One instance across app
    single<LocalizationInitializeServiceImpl> { createLocalizationInitializeService(this, it) } bind LocalizationInitializeService::class

    // Logging
    // Singleton: One instance across app
    single<LogbackService> { createLogbackService(this, it) }

    // Logging
    // Singleton: One instance across app
    single<LogsDirectoryPackager> { createLogsDirectoryPackager(this, it) }

    // Configuration
    // Singleton: One instance across app
    single<AppConfig>(named("static")) { createStaticAppConfig(this, it) } bind AppConfig::class

    // Ktor HTTP client
    // Singleton: One instance across app
    single<HttpClient> { createHttpClient(this, it) }

    // Other DA running service
    // Singleton: One instance across app
    single<OtherDARunningServiceImpl> { createOtherDARunningService(this, it) } bind OtherDARunningService::class

}

/**
 * Bindings used by the desktop application.
 */
val desktopAppModule = module {

    // RCU key mapping, chosen by the configured product type
    single<KeyStrokeToKeyCodeMapper> {
        // Read once, on first resolution: Koin creates a single lazily and then keeps it, so a
        // product type changed later in the persisted config does not swap the mapper until the
        // container is rebuilt. PersistentConfigDao must be resolvable from the loaded modules.
        val type = get<PersistentConfigDao>().get().productType.getOrDefault()
        // Only SOLO selects the Solo mapper; every other value, including whatever getOrDefault
        // falls back to, gets the Nemo mapper.
        when (type) {
            ProductType.SOLO -> SoloNativeHookKeyMapper()
            else -> NemoNativeHookKeyMapper()
        }
    }

    // Platform application directories
    single<AppDirs> { AppDirsFactory.getInstance() }

}
