/*
 * Declares the Koin module that wires the desktop app's storage, credentials, localization,
 * logging, configuration and proxy services as singletons. Each definition is created once, on
 * first resolution, and gets its dependencies through get(), which Koin matches by the expected
 * parameter type, so the order of declarations here does not fix the order of creation. Several
 * file-backed components share the "applicationDir" property, which must be set on the Koin
 * application before any of them is resolved.
 */
package org.nortador.desktopapp

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.NativeProxyDetector
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl

// Singleton definitions registered at application startup.
val startupModule =
    module {
        // getProperty throws when "applicationDir" is absent, so this and the other
        // directory-rooted singletons fail at first resolution rather than when the module loads.
        single { PreferencesFileStorage(getProperty<String>("applicationDir")) }
        single { SqliteDatabase(getProperty<String>("applicationDir")) }
        // Both DAOs share one SqliteDatabase instance, because get<SqliteDatabase>() returns the
        // same singleton each time.
        single { LoggingEventDatabaseDao(get<SqliteDatabase>()) } bind LoggingEventDatabaseDao::class
        single { ScreensConfigurationDatabaseDao(get<SqliteDatabase>()) } bind ScreensConfigurationDatabaseDao::class

        single { TokenCredentialsStore(getProperty<String>("applicationDir")) } bind TokenCredentialsStore::class
        single { ProxyCredentialsStore(getProperty<String>("applicationDir")) } bind ProxyCredentialsStore::class

        single { PreferencesMigrator(get()) }

        single { LocaleDaoImpl(get()) } bind LocaleDao::class
        single { RegionDaoImpl(get()) } bind RegionDao::class

        single { LocalizationInitializeServiceImpl(get(), get()) } bind LocalizationInitializeService::class

        single { LogbackService(get()) }

        single { LogsDirectoryPackager(getProperty<String>("applicationDir")) }

        // AppConfig.Lazy.config.value is read only once, when this singleton is first created;
        // later resolutions reuse that instance.
        single(qualifier = named("static")) { AppConfig.Lazy.config.value } bind AppConfig::class

        single { NativeProxyDetector() }
        single { GetProxyConfiguration(get(), get()) }
        // The explicit type in get<AppConfig>() is needed because the AppConfig instance above is
        // registered under a qualifier, with AppConfig added as a bound type.
        single { OtherDARunningServiceImpl(get(), get<AppConfig>()) } bind OtherDARunningService::class
    }
