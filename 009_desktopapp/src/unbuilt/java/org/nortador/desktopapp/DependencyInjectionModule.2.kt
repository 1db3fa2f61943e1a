/*
 * Koin module wiring the desktop app's startup dependencies: preferences storage, SQLite, DAOs,
 * migrator, localization, logging tools, config, proxy and HTTP client. Each single is built
 * lazily on its first request and then cached, so declaration order is not creation order.
 */
package org.nortador.desktopapp

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao

// Registers the startup singletons of the Koin module; each one delegates to a
// provider function declared in this file.
val startupModule = module {

    // preferences

    single {
        // this is the Koin scope, letting the provider resolve other definitions, and it holds the
        // caller's parameters, which count only on the first creation.
        providePreferencesFileStorage(this, it)
    }

    // sqlite

    single {
        provideSqliteDatabase(this, it)
    }

    // storage

    single {
        // bind also registers the instance under the DAO type, so it can be injected by that type.
        provideLoggingEventDatabaseDao(this, it)
    } bind LoggingEventDatabaseDao::class

    single {
        provideScreensConfigurationDatabaseDao(this, it)
    } bind ScreensConfigurationDatabaseDao::class

    single {
        provideTokenCredentialsStore(this, it)
    } bind TokenCredentialsStore::class

    // migrator

    single {
        providePreferencesMigrator(this, it)
    }

    // localization

    single {
        provideLocaleDaoImpl(this, it)
    } bind LocaleDao::class

    single {
        provideRegionDaoImpl(this, it)
    } bind RegionDao::class


    single {
        provideLocalizationInitializeServiceImpl(this, it)
    } bind LocalizationInitializeService::class

    // tools

    single {
        provideLogbackService(this, it)
    }

    single {
        provideLogsDirectoryPackager(this, it)
    }

    // config

    single(named("static")) {
        // Registered under the static qualifier, so a lookup of this definition must pass
        // named("static").
        provideAppConfig(this, it)
    } bind AppConfig::class

    // proxy configuration

    single {
        provideGetProxyConfiguration(this, it)
    }

    // http client

    single {
        provideHttpClient(this, it)
    }

    single {
      provideOtherDARunningServiceImpl(this, it)
    } bind OtherDARunningService::class

}
