/*
 * Declares the Koin startup module that wires storage, localization, logging, configuration and
 * HTTP singletons from the "datadir" and "appname" properties. It also adds helpers that pull
 * instances from the global Koin context outside any component. Each single is built on first
 * resolution and then shared, so both properties must be set before anything is resolved. The
 * crash-report helper resolves the logs packager registered here, so it works only once this
 * module is loaded.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.io.File
import java.nio.file.Paths
import kotlin.time.Duration.Companion.seconds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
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

const val METRIC_PRODUCER_ID = "DesktopApp"
const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

val startupModule = module {
    single { PreferencesFileStorage(getProperty("datadir")) }

    single { SqliteDatabase(getProperty("datadir")) }
    // Both DAOs come from the one shared SqliteDatabase singleton, so they use the same database
    // instance.
    single { get<SqliteDatabase>().loggingEventDao }
    single { get<SqliteDatabase>().screensConfigurationDao }

    single { getTokenCredentialsStore(getProperty("appname")) }
    single { PreferencesMigrator(getProperty("datadir")) }
    single { org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl(get()) }
    single { org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl(get()) }

    single { org.nortador.desktopapp.service.localization.impl.LocalizationInitializeServiceImpl(get<LocaleDao>(), get<RegionDao>()) }

    single { LogbackService() }

    // Collects the log folders to package. The app's own logs folder under datadir is always
    // included. The macOS diagnostic reports folder is added only on macOS, and the driver
    // installation logs only on Windows; on other systems each of these is null.
    single {
        val logsDir = Paths.get(getProperty("datadir"), "logs").toAbsolutePath().toString()

        val hotSpotErrorLogsPath = when (HostOS.hostOs) {
            OS.MacOS -> {
                Paths.get(System.getProperty("user.home"), "Library", "Logs", "DiagnosticReports").toAbsolutePath().toString()
            }
            else -> null
        }

        val driverInstallationLogsPath = when (HostOS.hostOs) {
            OS.Windows -> getDriverInstallationLogsPath()
            else -> null
        }

        LogsDirectoryPackager(logsDir, hotSpotErrorLogsPath, driverInstallationLogsPath)
    }

    // The configuration is loaded once under the "static" qualifier, and consumers must request it
    // with that same qualifier.
    single(named("static")) { getAppConfigLoaderBuilder().loadConfig<AppConfig>().getUnsafe() }

    single { GetProxyConfiguration() }
    single {
        // clientTimeout is read as seconds and passed as milliseconds, for example 30 becomes
        // 30000.
        HttpClient(httpClientConfig(get<AppConfig>(named("static")).clientTimeout.seconds.inWholeMilliseconds, get()))
    }

    single { OtherDARunningServiceImpl(get(named("static")), get()) }
}

/**
 * Zips all packaged logs into a new temporary file and hands its path to the crash reporter
 * together with the exception.
 */
fun reportToSentryWithLogs(ex: Throwable) {
    val logsDirectoryPackager = getKoinInstance<LogsDirectoryPackager>()
    val tempFile = File.createTempFile("logs-", ".zip")
    logsDirectoryPackager.zipLogs(tempFile)
    CrashReporter.instance.captureExceptionWithLogs(ex, tempFile.absolutePath)
}

val desktopAppModule = module {
}

// Resolves an instance outside of a KoinComponent through a throwaway component.
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T {
    // Reading value forces the lazy inject at once, so resolution happens at call time; params is
    // wrapped even when null.
    return object : KoinComponent {
        val value: T by inject { parametersOf(params) }
    }.value
}

/**
 * Same as getKoinInstance, but resolves the definition registered under the given qualifier, such
 * as named("static").
 */
inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
}
