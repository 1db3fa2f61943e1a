/*
 * Defines the Koin dependency graph: a startup module that wires storage, credentials,
 * localization, logging, the static app config and an HTTP client, plus an empty app module and
 * helpers that resolve instances outside Koin components. Several singletons read the "datadir"
 * and "appname" Koin properties, so those properties must be set before any of these singletons is
 * first resolved. The config bound under the "static" qualifier feeds both the HTTP client timeout
 * and OtherDARunningServiceImpl.
 */
package org.nortador.desktopapp

import io.ktor.client.HttpClient
import java.nio.file.Paths
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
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
import org.nortador.desktopapp.storage.modernimpl.LocaleDaoImpl
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.storage.modernimpl.RegionDaoImpl
import org.nortador.desktopapp.storage.modernimpl.SqliteDatabase

const val METRIC_PRODUCER_ID = "DesktopApp"

const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"
const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

val startupModule: Module = module {
    single { PreferencesFileStorage(getProperty("datadir")) }
    single { SqliteDatabase(getProperty("datadir")) }

    // Credentials
    single { getTokenCredentialsStore(getProperty("appname")) }

    single { PreferencesMigrator(getProperty("datadir")) }
    // The bare get() resolves whichever single matches the constructor's parameter type, and bind
    // also exposes the instance under the LocaleDao interface.
    single { LocaleDaoImpl(get()) } bind LocaleDao::class
    single { RegionDaoImpl(get()) } bind RegionDao::class

    single { LocalizationInitializeServiceImpl(get(), get()) }
    single { LogbackService() }

    single {
        // Logs live in a "logs" subfolder of datadir, made absolute so the packager does not
        // depend on the working directory.
        val userLogsPath = Paths.get(getProperty<String>("datadir"), "logs").toAbsolutePath().toString()
        LogsDirectoryPackager(
            userLogsPath,
            when (HostOS.hostOs) {
                // macOS keeps crash reports in the user's DiagnosticReports folder
                OS.MacOS -> Paths.get(System.getProperty("user.home"), "Library", "Logs", "DiagnosticReports")
                    .toAbsolutePath()
                    .toString()
                else -> null
            }
        )
    }

    // Consumers must ask for this config with named("static"), because an unqualified
    // get<AppConfig>() does not match a qualified definition.
    single(qualifier = named("static")) {
        val builder = getAppConfigLoaderBuilder()
        // getUnsafe() throws when the config fails to load, so the first resolution fails instead
        // of yielding a partial config.
        val loader = builder.loadConfig<AppConfig>().getUnsafe()
        loader
    }
    single<HttpClient> { HttpClient(
        httpClientConfig(
            get<AppConfig>(qualifier = named("static"))
                .clientTimeout
                .toDuration(DurationUnit.SECONDS)
                .inWholeMilliseconds
        )) }
    single { OtherDARunningServiceImpl(get(named("static")), get()) }
}

val desktopAppModule: Module = module {
}

/**
 * The lazy inject is read at once through .value, so resolution happens on the call itself, and
 * params is always wrapped with parametersOf, even when null.
 */
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject { parametersOf(params) }
    }.value
}

inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
}
