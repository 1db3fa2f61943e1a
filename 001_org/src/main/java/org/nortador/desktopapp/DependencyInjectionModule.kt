package org.nortador.desktopapp

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Paths
import kotlin.time.Duration.Companion.seconds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.http.httpClientConfig
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.http.proxy.NativeProxyDetector
import org.nortador.desktopapp.http.proxy.NullProxyAuthenticator
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.LogsDirectoryPackager
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.impl.OtherDARunningServiceImpl
import org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl
import org.nortador.desktopapp.storage.LocaleDao
import org.nortador.desktopapp.storage.RegionDao
import org.nortador.desktopapp.storage.credentials.ProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.TokenCredentialsStore
import org.nortador.desktopapp.storage.credentials.getProxyCredentialsStore
import org.nortador.desktopapp.storage.credentials.getTokenCredentialsStore
import org.nortador.desktopapp.storage.database.LoggingEventDatabaseDao
import org.nortador.desktopapp.storage.database.ScreensConfigurationDatabaseDao
import org.nortador.desktopapp.storage.database.SqliteDatabase
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.sharedui.utils.driverInstallationLogsPath

// Koin module definitions for startup and desktop services, plus Koin lookup helpers.
const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

val startupModule =
    module {
        // Needs the "datadir" Koin property set before first resolution. The same property also
        // feeds the database, the migrator and the logs paths.
        single<PreferencesFileStorage> {
            PreferencesFileStorage(getProperty<String>("datadir"))
        }
        single<SqliteDatabase> {
            SqliteDatabase(getProperty<String>("datadir"))
        }
        single<LoggingEventDatabaseDao> {
            get<SqliteDatabase>().loggingEventDao
        }
        single<ScreensConfigurationDatabaseDao> {
            get<SqliteDatabase>().screensConfigurationDao
        }
        single<TokenCredentialsStore> {
            getTokenCredentialsStore(getProperty<String>("appname"))
        }
        single<ProxyCredentialsStore> {
            getProxyCredentialsStore(getProperty<String>("appname"))
        }

        // The bind makes LocaleDao resolve to this same singleton. It and RegionDaoImpl share the
        // one PreferencesFileStorage.
        single<LocaleDaoImpl> {
            LocaleDaoImpl(get<PreferencesFileStorage>())
        } bind LocaleDao::class
        single<RegionDaoImpl> {
            RegionDaoImpl(get<PreferencesFileStorage>())
        } bind RegionDao::class
        single<LocalizationInitializeServiceImpl> {
            val dao = get<LocaleDao>()
            LocalizationInitializeServiceImpl(dao, get<RegionDao>())
        }
        single<LogbackService> {
            LogbackService()
        }
        single<LogsDirectoryPackager> {
            LogsDirectoryPackager(
                appLogsDirectory = Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString(),
                vmCrashesDirectory =
                    when (HostOS.hostOs) {
                        OS.MacOS -> {
                            // macOS keeps crash reports in the user's diagnostic reports folder
                            Paths.get(
                                System.getProperty("user.home"),
                                "Library",
                                "Logs",
                                "DiagnosticReports",
                            ).toAbsolutePath().toString()
                        }
                        else ->
                            null
                    },
                driverInstallationLogsDirectory =
                    when (HostOS.hostOs) {
                        // Driver installation logs are collected only on Windows and are null on
                        // other systems.
                        OS.Windows -> {
                            driverInstallationLogsPath
                        }
                        else ->
                            null
                    },
            )
        }
        // Registered under the "static" qualifier, so it must be fetched with named("static"); an
        // unqualified get<AppConfig>() will not find it. getUnsafe throws if the config cannot be
        // loaded, so that error surfaces at first lookup.
        single<AppConfig>(named("static")) {
            getAppConfigLoaderBuilder()
                .loadConfig<AppConfig>()
                .getUnsafe()
        }
        // Uses the same datadir/logs folder that LogsDirectoryPackager zips.
        single<NativeProxyDetector> {
            NativeProxyDetector(Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString())
        }
        single<GetProxyConfiguration> {
            GetProxyConfiguration(get<NativeProxyDetector>())
        }
        single<OtherDARunningServiceImpl> {
            // This client has its own 5-second timeout (5000 ms), no proxy and a
            // NullProxyAuthenticator, so this check does not go through the user's proxy settings.
            val otherDAHttpClient =
                HttpClient(
                    OkHttp,
                    httpClientConfig(5.seconds.inWholeMilliseconds, null, NullProxyAuthenticator()),
                )
            OtherDARunningServiceImpl(
                config = get<AppConfig>(named("static")),
                httpClient = otherDAHttpClient,
            )
        } bind OtherDARunningService::class
    }

/**
 * The zip is written before the report is captured, so the path handed to CrashReporter already
 * holds the packaged logs. Koin must already be started with startupModule, or the packager lookup
 * fails.
 */
fun reportToSentryWithLogs(ex: Throwable) {
    val logsDirectoryPackager = getKoinInstance<LogsDirectoryPackager>()
    val zipFile = File.createTempFile("logs-", ".zip")
    logsDirectoryPackager.zipLogs(zipFile)
    CrashReporter.instance.captureExceptionWithLogs(ex, zipFile.absolutePath)
}

val desktopAppModule =
    module {
    }

/**
 * The anonymous KoinComponent resolves the lazy inject on the spot because .value is read right
 * away. params is always wrapped by parametersOf, so a null default still passes one null
 * parameter.
 */
inline fun <reified T> getKoinInstance(params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject { parametersOf(params) }
    }.value

inline fun <reified T> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T =
    object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
