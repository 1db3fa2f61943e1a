/*
 * Declares a Koin module that wires the desktop app's startup singletons: preferences file
 * storage, the SQLite database and its DAOs, a credentials store, localization, log packaging, a
 * statically loaded configuration and an HTTP client. Several bindings read the Koin properties
 * "datadir" and "appname", so those must be set before these singletons are resolved. Each
 * singleton is built lazily on first request, and the HTTP client and OtherDARunningServiceImpl
 * both depend on the config bound under the "static" qualifier.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import kotlin.io.path.Path
import kotlin.time.Duration.Companion.seconds
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.GetProxyConfiguration
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.sharedui.utils.getDriverInstallationLogsPath

// Startup dependencies: storage, database, configuration, logging and HTTP client.
val startupModule = module {
    // Preferences storage and the database are both rooted at the same "datadir" property.
    single { PreferencesFileStorage(getProperty<String>("datadir")) }

    single { SqliteDatabase(getProperty<String>("datadir")) }

    // The DAOs are taken from the one SqliteDatabase singleton rather than constructed separately.
    single { get<SqliteDatabase>().loggingEventDao }

    single { get<SqliteDatabase>().screensConfigurationDao }

    single { getTokenCredentialsStore(getProperty<String>("appname")) }

    single { PreferencesMigrator(getProperty<String>("datadir")) }

    // bind also registers the instance under LocaleDao, which is the type requested when building
    // LocalizationInitializeServiceImpl.
    single { LocaleDaoImpl(get()) } bind LocaleDao::class

    single { RegionDaoImpl(get()) } bind RegionDao::class

    single { LocalizationInitializeServiceImpl(get<LocaleDao>(), get<RegionDao>()) }

    single { LogbackService() }

    // App logs, plus macOS crash reports and Windows driver installation logs where available.
    single {
        LogsDirectoryPackager(
            Path(getProperty<String>("datadir"), "logs").toAbsolutePath().toString(),
            when (HostOS.hostOs) {
                // Joins the segments under the user's home directory, for example
                // home/Library/Logs/DiagnosticReports; on other systems null is passed instead.
                OS.MacOS -> Path(System.getProperty("user.home"), "Library", "Logs", "DiagnosticReports")
                    .toAbsolutePath().toString()
                else -> null
            },
            when (HostOS.hostOs) {
                OS.Windows -> getDriverInstallationLogsPath()
                else -> null
            }
        )
    }

    // Configuration loaded once from the bundled config sources.
    single(named("static")) {
        // getUnsafe returns the loaded value or throws, so a bad configuration fails when this
        // singleton is first resolved.
        getAppConfigLoaderBuilder()
            .loadConfig<AppConfig>()
            .getUnsafe()
    }

    single { GetProxyConfiguration() }

    single {
        HttpClient(
            httpClientConfig(
                get<AppConfig>(named("static")).clientTimeout.seconds.inWholeMilliseconds,
                get<GetProxyConfiguration>()
            )
        )
    }

    single {
        OtherDARunningServiceImpl(
            get<AppConfig>(named("static")),
            get<HttpClient>()
        )
    }
}
